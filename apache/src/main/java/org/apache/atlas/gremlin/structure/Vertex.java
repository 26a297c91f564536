package org.apache.atlas.gremlin.structure;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.client.AtlasConstants;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.commons.lang.StringUtils;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vertex {
	private static final Logger LOG = LoggerFactory.getLogger(Vertex.class);

	private static final String GET_VALUE_MAP_QUERY = "g.V(id).valueMap(true).next()";
	private final long id;
	private Map<String, String> properties;



	public Vertex(long id) {
		this.id = id;
		properties = new HashMap<String, String>();
	}


	public long getId() {
		return id;
	}


	public Map<String, String> getProperties() {
		return properties;
	}


	/**
	 * Converts this vertex to an AtlasEntityHeader.
	 * @param gremlinClient   the gremlin client to use for the converting the vertex.
	 * @return an AtlasEntityHeader populated from the properties of this vertex.
	 * @throws Exception
	 */
	public AtlasEntityHeader toAtlasEntityHeader(Client gremlinClient) throws Exception {
		return toAtlasEntityHeader(gremlinClient, Collections.emptySet());
	}

	/**
	 * Converts this vertex to an AtlasEntityHeader.
	 * @param gremlinClient   the gremlin client to use for the converting the vertex.
	 * @param attributes     attributes of interest.
	 * @return an AtlasEntityHeader populated from the properties of this vertex.
	 * @throws Exception
	 */
	public AtlasEntityHeader toAtlasEntityHeader(Client gremlinClient,
				 									 Set<String> attributes) throws Exception {
		// Fills the shared map on every call. Repeated calls overwrite matching keys but never
		// remove earlier ones.
		populateProperties(gremlinClient);

		AtlasEntityHeader entityHeader = new AtlasEntityHeader();

		// populate entity header fields
		String guid = properties.get("__guid");
		if(StringUtils.isNotEmpty(guid)){
			// Values can arrive wrapped in one pair of brackets, as in "[ACTIVE]". Only that outer
			// pair is removed.
			if(guid.startsWith("[") && guid.endsWith("]")){
				guid = guid.substring(1, guid.length() -1);
			}
			entityHeader.setGuid(guid);
		}

		String status = properties.get("__state");
		if(StringUtils.isNotEmpty(status)){
			if(status.startsWith("[") && status.endsWith("]")){
				status = status.substring(1, status.length() -1);
			}
			// valueOf throws IllegalArgumentException when the stripped value is not a Status
			// constant name.
			entityHeader.setStatus(AtlasEntity.Status.valueOf(status));
		}

		String typeName = properties.get("__typeName");
		if(StringUtils.isNotEmpty(typeName)){
			if(typeName.startsWith("[") && typeName.endsWith("]")){
				typeName = typeName.substring(1, typeName.length() -1);
			}
			entityHeader.setTypeName(typeName);
		}

		String owner = properties.get("Asset.owner");
		if(StringUtils.isNotEmpty(owner)){
			if(owner.startsWith("[") && owner.endsWith("]")){
				owner = owner.substring(1, owner.length() -1);
			}
			entityHeader.setAttribute(AtlasConstants.KEY_OWNER, owner);
		}

		// The key is built from the stripped typeName. When __typeName is absent, the key becomes
		// "null.createTime".
		String createTime = properties.get(typeName + ".createTime");
		if(StringUtils.isNotEmpty(createTime)){
			if(createTime.startsWith("[") && createTime.endsWith("]")){
				createTime = createTime.substring(1, createTime.length() -1);
			}
			// A value that is not numeric throws NumberFormatException. The same holds for
			// position below.
			entityHeader.setAttribute(AtlasConstants.KEY_CREATE_TIME, Long.valueOf(createTime));
		}

		String qualifiedName = properties.get("Referenceable.qualifiedName");
		if(StringUtils.isNotEmpty(qualifiedName)){
			if(qualifiedName.startsWith("[") && qualifiedName.endsWith("]")){
				qualifiedName = qualifiedName.substring(1, qualifiedName.length() -1);
			}
			entityHeader.setAttribute(AtlasConstants.KEY_QUALIFIEDNAME, qualifiedName);
		}

		String name = properties.get("Asset.name");
		if(StringUtils.isNotEmpty(name)) {
			if (name.startsWith("[") && name.endsWith("]")) {
				name = name.substring(1, name.length() - 1);
			}
			// hive_column_lineage entities take qualifiedName as their name attribute. This is
			// null when that property is absent.
			if (AtlasConstants.ATLAS_TYPE_HIVE_COLUMN_LINEAGE.equals(typeName)) {
				entityHeader.setAttribute(AtlasConstants.KEY_NAME, qualifiedName);
			} else {
				entityHeader.setAttribute(AtlasConstants.KEY_NAME, name);
			}
		}

		// tbd: populate attributes. Should take into account attributes request

		// determine what value to use for display text
		String displayText = name != null ? name : qualifiedName;
		// Display text prefers the stripped Asset.name, even for hive_column_lineage, and falls
		// back to qualifiedName.
		if (displayText != null) {
			entityHeader.setDisplayText(displayText);
		}

		String position = properties.get(typeName + ".position");
		if(StringUtils.isNotEmpty(position)) {
			if (position.startsWith("[") && position.endsWith("]")) {
				position = position.substring(1, position.length() - 1);
			}
			entityHeader.setAttribute(AtlasConstants.KEY_POSITION, Integer.valueOf(position));
		}

		return entityHeader;
	}


	// Get the values of a vertex from Atlas using gremlin
	private void populateProperties(Client gremlinClient) throws Exception {
		// Replaces every "id" in the template, which contains it only inside g.V(id). For id 42
		// the query is "g.V(42).valueMap(true).next()".
		String query = GET_VALUE_MAP_QUERY.replace("id", id + "");
		final long startTime = System.currentTimeMillis();
		LOG.info("==> Getting vertex by id. Id={}", id);
		ResultSet results = gremlinClient.submit(query);

		final long elapsedTime = System.currentTimeMillis() - startTime;
		LOG.info("<== Got vertex by id. Elapsed time: {}ms", elapsedTime);

		for (Result result : results) {
			String item = result.getString();  // Example item: __modificationTimestamp=1524070891410
			// Splits at the first "=", so the value may itself contain "=". An item without "="
			// makes substring throw StringIndexOutOfBoundsException.
			int position = item.indexOf("=");
			String key = item.substring(0, position);
			String value = item.substring(position + 1);
			properties.put(key, value);
		}
	}

}
