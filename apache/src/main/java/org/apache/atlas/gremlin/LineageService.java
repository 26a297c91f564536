/*
 * Fetches lineage for an entity guid by sending a parameterized Gremlin script through a remote
 * client. The returned edges are parsed, and each endpoint vertex is resolved to an entity header
 * with further client calls. An AtlasLineageInfo is built from the resulting guid map and relation
 * set. INPUT and OUTPUT each run one query; BOTH runs both and merges them into the input result.
 * A per-query cache maps vertex ids to guids so that no vertex is looked up twice within one
 * query.
 */
package org.apache.atlas.gremlin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.client.AtlasConstants;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.gremlin.structure.Edge;
import org.apache.atlas.gremlin.structure.Vertex;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.commons.collections.CollectionUtils;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract lineage information from Atlas through Gremlin scripts.
 */
public class LineageService {
    private static final Logger LOG = LoggerFactory.getLogger(LineageService.class);

    /**
     * processEdge uses the inputs label to decide which way a relation points, and getLineageQuery
     * decides which label is walked into a vertex and which out of it.
     */
    private static final String PROCESS_INPUTS_EDGE = "__Process.inputs";
    private static final String PROCESS_OUTPUTS_EDGE = "__Process.outputs";

    /**
     * Starting at the vertex with the bound guid, each repeat step enters over an
     * incomingEdgeLabel edge, moves to that edge's source, then leaves it over an
     * outgoingEdgeLabel edge; emit keeps the result of every step up to dataSetDepth, and select
     * returns the edge pair of each step. This variant follows only edges whose __state is ACTIVE.
     */
    private static final String LINEAGE_IGNORE_DELETED_RELATION_DATASET =
            "g.V().has('__guid', guid)" +
            ".repeat(__.inE(incomingEdgeLabel).has('__state', 'ACTIVE').as('e1').outV()" +
                      ".outE(outgoingEdgeLabel).has('__state', 'ACTIVE').as('e2').inV()).times(dataSetDepth)" +
            ".emit()" +
            ".select('e1', 'e2')" +
            ".toList()";

    /**
     * The same traversal without the state filter, so edges in any state are followed.
     */
    private static final String LINEAGE_DATASET =
            "g.V().has('__guid', guid)" +
            ".repeat(__.inE(incomingEdgeLabel).as('e1').outV()" +
                      ".outE(outgoingEdgeLabel).as('e2').inV()).times(dataSetDepth)" +
            ".emit()" +
            ".select('e1', 'e2')" +
            ".toList()";

    /**
     * Used both to run the lineage script and, through Vertex, to fetch each endpoint's header, so
     * one lineage call makes many remote requests.
     */
    private final Client gremlinClient;

    public LineageService(Client gremlinClient) throws Exception {
        this.gremlinClient = gremlinClient;
    }

    public AtlasLineageInfo getAtlasLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, int depth) throws Exception {
        return getAtlasLineageInfo(guid, direction, depth, false);
    }

    /**
     * Checks run before any remote call: depth below 1, and a null or unsupported direction, raise
     * INSTANCE_LINEAGE_INVALID_PARAMS.
     */
    public AtlasLineageInfo getAtlasLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, int depth, boolean ignoreDeletedRelationships) throws Exception {
        long startTime = System.currentTimeMillis();
        LOG.info("====================> getAtlasLineageInfo(guid={}, direction={}, depth={}, ignoreDeletedRelationships={})", guid, direction, depth, ignoreDeletedRelationships);

        if (depth < 1) {
            throw new AtlasBaseException(AtlasErrorCode.INSTANCE_LINEAGE_INVALID_PARAMS, "depth", depth + "");
        }

        AtlasLineageInfo ret;

        if (direction != null) {
            if (direction.equals(AtlasLineageInfo.LineageDirection.INPUT)) {
                ret = getLineageInfo(guid, AtlasLineageInfo.LineageDirection.INPUT, depth, ignoreDeletedRelationships);
            } else if (direction.equals(AtlasLineageInfo.LineageDirection.OUTPUT)) {
                ret = getLineageInfo(guid, AtlasLineageInfo.LineageDirection.OUTPUT, depth, ignoreDeletedRelationships);
            } else if (direction.equals(AtlasLineageInfo.LineageDirection.BOTH)) {
                ret = getBothLineageInfo(guid, depth, ignoreDeletedRelationships);
            } else {
                throw new AtlasBaseException(AtlasErrorCode.INSTANCE_LINEAGE_INVALID_PARAMS, "direction", direction.toString());
            }
        } else {
            throw new AtlasBaseException(AtlasErrorCode.INSTANCE_LINEAGE_INVALID_PARAMS, "direction", null);
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        LOG.info("<==================== getAtlasLineageInfo. Elapsed time: {}ms", elapsedTime);

        return ret;
    }

    /**
     * Return lineage info in INPUT or OUTPUT direction.
     *
     * @param guid
     * @param direction INPUT / OUTPUT
     * @param depth
     * @param ignoreDeletedRelationships
     */
    private AtlasLineageInfo getLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, int depth, boolean ignoreDeletedRelationships) throws Exception {
        long startTime = System.currentTimeMillis();
        LOG.info("=====> getLineageInfo(guid={}, direction={}, depth={}, ignoreDeletedRelationships={})", guid, direction, depth, ignoreDeletedRelationships);

        Map<String, Object> bindings = new HashMap<>();
        // Fills bindings as a side effect; the script text holds no values, so the guid, labels
        // and depth travel only as parameters.
        String lineageQuery = getLineageQuery(guid, direction, depth, bindings, ignoreDeletedRelationships);

        List<Edge> results = executeGremlinScript(bindings, lineageQuery);
        LOG.info("Result size: {}", results.size());

        // Per-call cache from graph vertex id to guid, so a vertex reached by several edges costs
        // one header lookup.
        Map<Long, String> vertexIds = new HashMap<>();
        Map<String, AtlasEntityHeader> entities = new HashMap<>();
        Set<AtlasLineageInfo.LineageRelation> relations = new HashSet<>();

        if (CollectionUtils.isNotEmpty(results)) {
            for (Edge result : results) {
                processEdge(result, vertexIds, entities, relations);
            }
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        LOG.info("<===== getLineageInfo. Elapsed time: {}ms", elapsedTime);

        // The entity map holds only vertices touched by some edge, so a start entity with no
        // lineage yields an empty map and set.
        return new AtlasLineageInfo(guid, entities, relations, direction, depth);
    }

    private List<Edge> executeGremlinScript(Map<String, Object> bindings, String lineageQuery) {
        List<Edge> ret = new ArrayList<>();

        long startTime = System.currentTimeMillis();
        LOG.info("==> Submitting Gremlin script. Query={}, parameters={}", lineageQuery, bindings);

        // Timing covers only the submit call; results are read and parsed in the loop below.
        ResultSet results = gremlinClient.submit(lineageQuery, bindings);

        long elapsedTime = System.currentTimeMillis() - startTime;
        LOG.info("<== Submitted Gremlin script. Elapsed time: {}ms", elapsedTime);

        for (Result result : results) {
            // Each result is parsed from its string form, and all parsed edges are joined in
            // result order.
            List<Edge> edges = Edge.parseEdges(result.getString());
            ret.addAll(edges);
        }

        return ret;
    }

    private void processEdge(Edge edge, Map<Long, String> vertexIds, Map<String, AtlasEntityHeader> entities, Set<AtlasLineageInfo.LineageRelation> relations) throws Exception {
        long inId = edge.getInVertexId();
        long outId = edge.getOutVertexId();
        // The label match ignores case; any other label, including the outputs label, is treated
        // as an output edge.
        boolean isInputEdge = edge.getLabel().equalsIgnoreCase(PROCESS_INPUTS_EDGE);

        String inGuid;
        String outGuid;

        // The table and query attributes are requested because NavLineageInfo.transform reads them
        // to attach columns to tables and column lineages to operations.
        Set<String> attributes = new HashSet<>();
        attributes.add(AtlasConstants.KEY_TABLE);
        attributes.add(AtlasConstants.KEY_QUERY);

        // Only the first sighting of a vertex costs a remote lookup; its header is stored under
        // its guid.
        if (!vertexIds.containsKey(inId)) {
            AtlasEntityHeader entityHeader = new Vertex(inId).toAtlasEntityHeader(gremlinClient, attributes);
            inGuid = entityHeader.getGuid();

            vertexIds.put(inId, inGuid);
            entities.put(inGuid, entityHeader);
            LOG.info("processEdge.inGuid: " + inGuid);
        } else {
            inGuid = vertexIds.get(inId);
        }

        if (!vertexIds.containsKey(outId)) {
            AtlasEntityHeader entityHeader = new Vertex(outId).toAtlasEntityHeader(gremlinClient, attributes);
            outGuid = entityHeader.getGuid();

            vertexIds.put(outId, outGuid);
            entities.put(outGuid, entityHeader);
            LOG.info("processEdge.outGuid: " + outGuid);
        } else {
            outGuid = vertexIds.get(outId);
        }

        // Example: an inputs edge with in-vertex D and out-vertex P gives the relation D to P; any
        // other edge with out-vertex P and in-vertex E gives P to E.
        if (isInputEdge) {
            relations.add(new AtlasLineageInfo.LineageRelation(inGuid, outGuid, null));
        } else {
            relations.add(new AtlasLineageInfo.LineageRelation(outGuid, inGuid, null));
        }
    }

    /**
     * Returns lineage info for BOTH direction.
     */
    private AtlasLineageInfo getBothLineageInfo(String guid, int depth, boolean ignoreDeletedRelationships) throws Exception {
        long startTime = System.currentTimeMillis();
        LOG.info("==========> getBothLineageInfo(guid={}, depth={}, ignoreDeletedRelationships={})", guid, depth, ignoreDeletedRelationships);

        // Each call has its own vertex cache, so vertices reached in both directions, such as the
        // start entity, are fetched twice.
        AtlasLineageInfo inputLineage  = getLineageInfo(guid, AtlasLineageInfo.LineageDirection.INPUT, depth, ignoreDeletedRelationships);
        AtlasLineageInfo outputLineage = getLineageInfo(guid, AtlasLineageInfo.LineageDirection.OUTPUT, depth, ignoreDeletedRelationships);
        // The input result is reused and changed: output relations join its set, output headers
        // replace any with the same guid, and the direction is relabelled BOTH while the depth
        // stays as passed.
        AtlasLineageInfo ret = inputLineage;

        ret.getRelations().addAll(outputLineage.getRelations());
        ret.getGuidEntityMap().putAll(outputLineage.getGuidEntityMap());
        ret.setLineageDirection(AtlasLineageInfo.LineageDirection.BOTH);

        long elapsedTime = System.currentTimeMillis() - startTime;
        LOG.info("<========== getBothLineageInfo. Elapsed time: {}ms", elapsedTime);

        return ret;
    }

    /**
     * Fills the query bindings and returns the lineage query for the given direction.
     */
    private String getLineageQuery(String entityGuid, AtlasLineageInfo.LineageDirection direction, int depth, Map<String, Object> bindings, boolean ignoreDeletedRelationships) {
        String incomingFrom = null;
        String outgoingTo = null;

        // Example: INPUT enters the current vertex over an outputs edge and leaves the edge's
        // source over an inputs edge; OUTPUT swaps the two. Any other direction leaves both labels
        // null, but getAtlasLineageInfo never passes one here.
        if (direction.equals(AtlasLineageInfo.LineageDirection.INPUT)) {
            incomingFrom = PROCESS_OUTPUTS_EDGE;
            outgoingTo = PROCESS_INPUTS_EDGE;
        } else if (direction.equals(AtlasLineageInfo.LineageDirection.OUTPUT)) {
            incomingFrom = PROCESS_INPUTS_EDGE;
            outgoingTo = PROCESS_OUTPUTS_EDGE;
        }

        bindings.put("guid", entityGuid);
        bindings.put("incomingEdgeLabel", incomingFrom);
        bindings.put("outgoingEdgeLabel", outgoingTo);
        // Depth is the repeat count: depth 2 allows two steps, each an incoming then an outgoing
        // edge.
        bindings.put("dataSetDepth", depth);
        bindings.put("processDepth", depth - 1);

        // The flag only picks between the two scripts; the bindings are the same for both.
        return ignoreDeletedRelationships ? LINEAGE_IGNORE_DELETED_RELATION_DATASET : LINEAGE_DATASET;
    }
}
