/*
 * Parses a textual edge id into its id, label and endpoint vertex ids, and toString rebuilds that
 * text. parseEdges applies the constructor to each entry of a brace-wrapped, comma-separated set.
 */
package org.apache.atlas.gremlin.structure;

import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.client.AtlasConstants;
import org.apache.commons.lang.StringUtils;

public class Edge{
	private final String id;
	private final String label;
	private final long outVertexId;
	private final long inVertexId;

	// Expects an edge id of the format e[3m5-28s-64o-1dd][336-labelA->33968]
	public Edge(String edgeString) {

		if (edgeString.startsWith("e")) {
			edgeString = edgeString.substring(1);
		}
		// Splitting on either bracket leaves empty tokens, e.g. "", "3m5-28s-64o-1dd", "",
		// "336-labelA->33968", so empty tokens are dropped next.
		String[] splits = edgeString.split("\\[|\\]");
		List<String> splitList = new ArrayList<String>();
		for(String split : splits) {
			if(StringUtils.isNotEmpty(split)) {
				splitList.add(split);
			}
		}
		// Copies the non-empty parts to the front of splits, so splits[0] is the id and splits[1]
		// is the out-label-arrow-in part.
		splitList.toArray(splits);
		id = splits[0];
		splits = splits[1].split(AtlasConstants.ARROW);
		inVertexId = Long.parseLong(splits[1]);
		// "336-labelA" splits into out vertex 336 and label "labelA"; only the second
		// dash-separated token becomes the label.
		splits = splits[0].split("-");
		outVertexId = Long.parseLong(splits[0]);

		label = splits[1];
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public long getOutVertexId() {
		return outVertexId;
	}

	public long getInVertexId() {
		return inVertexId;
	}

	/**
	 * @return the string format of an Edge id
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("e").append("[").append(id).append("]").append("[").append(outVertexId).append("-").append(label)
				.append(AtlasConstants.ARROW).append(inVertexId).append("]");
		return sb.toString();
	}

	// Expects a string representation of a set of edge ids
	public static List<Edge> parseEdges(String str) {
		List<Edge> ret = new ArrayList<Edge>();
		if (str.startsWith("{")) {
			str = str.substring(1);
		}
		if (str.endsWith("}")) {
			str = str.substring(0, str.length() - 1);
		}

		String[] splits = str.split(", ");

		for (String split : splits) {
			// An entry is either "inE=e[...]" or a bare edge id, and entries that split into more
			// than two parts are skipped.
			String[] edgeSplits = split.split("=");

			// edgeSplits format : String[2] {"inE","e[3m5-28s-64o-1dd][336-labelA->33968]"}

			if(edgeSplits.length == 1) {
				ret.add(new Edge(edgeSplits[0]));
			}else if(edgeSplits.length == 2 ) {
				ret.add(new Edge(edgeSplits[1]));
			}
		}
		return ret;
	}
}
