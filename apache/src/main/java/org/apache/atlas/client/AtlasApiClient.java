/*
 * Wraps Apache Atlas metadata calls behind one entry point that sends each request either to the
 * Atlas client or to a BDSP REST client. The shared configuration chooses between them, and
 * Gremlin servers can serve lineage instead. Search, entity fetch, lineage, export and purge
 * methods each check the same configuration switch and forward to whichever client the constructor
 * built. The Navigator lineage methods chain these calls: they fetch an entity, get its lineage,
 * prune it to tables and processes, and transform it. Column lineage is fanned out to a thread
 * pool. The paging helpers call DSL search repeatedly until a short page ends the loop.
 */
package org.apache.atlas.client;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.atlas.AtlasClientV2;
import org.apache.atlas.AtlasConfiguration;
import org.apache.atlas.AtlasServiceException;
import org.apache.atlas.SortOrder;
import org.apache.atlas.client.api.DiscoveryApi;
import org.apache.atlas.client.api.EntityApi;
import org.apache.atlas.client.api.ExportApi;
import org.apache.atlas.client.api.LineageApi;
import org.apache.atlas.client.model.AtlasExportResult;
import org.apache.atlas.client.model.nav.NavLineageInfo;
import org.apache.atlas.client.model.nav.NavLineageTransformer;
import org.apache.atlas.gremlin.LineageService;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.bdsp.client.ApiClient;
import org.apache.bdsp.client.ApiUtils;
import org.apache.bdsp.client.auth.AuthName;
import org.apache.bdsp.client.auth.HttpBasicAuth;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import javax.ws.rs.core.MultivaluedMap;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Cluster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(AtlasApiClient.class);
    /**
     * Built once when the class loads and shared by every instance, so all clients in a JVM see
     * the same switches. Each method reads isUseBdspClient() again, so its value is expected to
     * stay fixed after construction.
     */
    private static final AtlasConfig conf = new AtlasConfigBuilder().build();

    /**
     * Set only when the BDSP switch is off; otherwise it stays null and no method reaches it.
     */
    private AtlasClientV2 atlasClient;
    /**
     * Set only when the BDSP switch is on. Each method builds a short-lived DiscoveryApi,
     * EntityApi, LineageApi or ExportApi around this shared ApiClient.
     */
    public ApiClient bdspClient;

    /**
     * Builds exactly one of the two clients, chosen by isUseBdspClient(); the other field is left
     * null. The base URL setting may hold several comma-separated URLs.
     */
    public AtlasApiClient() {
        String[] baseUrl = conf.getBaseUrl().split(",");

        if(!conf.isUseBdspClient()) {
            // The Atlas client receives every comma-separated URL, plus the username and password
            // as a two-element array.
            atlasClient = new AtlasClientV2(baseUrl, new String[]{conf.getUsername(), conf.getPassword()});

            LOG.info("Constructs an Atlas client instance to communicate with Atlas API");
        } else {
            bdspClient = new ApiClient();
            bdspClient.setBasePath(ApiUtils.joinUrlPath(baseUrl[0], "api/atlas/v" + conf.getAtlasApiVersion()));
            bdspClient.setVerifyingSsl(true);

            bdspClient.setAuthName(conf.getAuthName());
            // Credentials are attached only when the configured auth name matches HTTP_BASIC_AUTH.
            // For any other auth name, the ApiClient gets only the name, with no username or
            // password.
            if(AuthName.HTTP_BASIC_AUTH.name().equals(conf.getAuthName())) {
                bdspClient.setAuthentication(AuthName.HTTP_BASIC_AUTH.name(), new HttpBasicAuth());
                bdspClient.setUsername(conf.getUsername());
                bdspClient.setPassword(conf.getPassword());
            }

            bdspClient.setLenientDatetimeFormat(false);

            LOG.info("Constructs a BDSP client instance to communicate with Atlas API");
        }
    }

    /**
     * Attribute prefix search; limit and offset are passed unchanged to whichever client is
     * active.
     */
    public AtlasSearchResult searchByAttribute(String typeName, String attrName, String attrValuePrefix, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified attribute search query. Request parameters: typeName={} attrName={} attrValuePrefix={} limit={} offset={}", typeName, attrName, attrValuePrefix, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.attributeSearch(typeName, attrName, attrValuePrefix, limit, offset);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.searchByAttribute(typeName, attrName, attrValuePrefix, limit, offset);
    }

    /**
     * Basic search by type, classification and text. Null arguments go straight to the chosen
     * client, which decides how to treat them.
     */
    public AtlasSearchResult basicSearch(String typeName, String classification, String query, Boolean excludeDeletedEntities, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified fulltext query. Request parameters: typeName={} classification={} query={} excludeDeletedEntities={} limit={} offset={}", typeName, classification, query, excludeDeletedEntities, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.basicSearch(typeName, classification, query, excludeDeletedEntities, limit, offset);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.basicSearch(typeName, classification, query, excludeDeletedEntities, limit, offset);
    }

    /**
     * Faceted search sends the whole SearchParameters object as the request body on both paths.
     */
    public AtlasSearchResult facetedSearch(SearchParameters searchParameters) throws Exception {
        LOG.info("Attribute based search for entities satisfying the search parameters. Request body: {}", searchParameters);

        if(!conf.isUseBdspClient()) {
            return atlasClient.facetedSearch(searchParameters);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.facetedSearch(searchParameters);
    }

    /**
     * Unpaged DSL search. On the BDSP path, typeName, classification, limit and offset are all
     * passed as null.
     */
    public AtlasSearchResult dslSearch(String query) throws Exception {
        LOG.info("Retrieves metadata for the specified DSL. Request parameters: query={}", query);

        if(!conf.isUseBdspClient()) {
            return atlasClient.dslSearch(query);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.dslSearch(null, null, query, null, null);
    }

    /**
     * Paged DSL search used by the purge and listing loops below. Only the query, limit and offset
     * are forwarded.
     */
    public AtlasSearchResult dslSearch(String query, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified DSL. Request parameters: query={} limit={} offset={}", query, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.dslSearchWithParams(query, limit, offset);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.dslSearch(null, null, query, limit, offset);
    }

    /**
     * The Atlas client has no typed method for this combination, so the DSL_SEARCH endpoint is
     * called directly. queryParams drops each null argument from the request.
     */
    public AtlasSearchResult dslSearch(String typeName, String classification, String query, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified DSL. Request parameters: typeName={} classification={} query={} limit={} offset={}", typeName, classification, query, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.callAPI(AtlasClientV2.API_V2.DSL_SEARCH, AtlasSearchResult.class,
                    queryParams("typeName", typeName, "classification", classification, "query", query, "limit", limit, "offset", offset));
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.dslSearch(typeName, classification, query, limit, offset);
    }

    /**
     * Unpaged full-text search. On the BDSP path, excludeDeletedEntities, limit and offset are
     * passed as null.
     */
    public AtlasSearchResult fullTextSearch(String query) throws Exception {
        LOG.info("Retrieves metadata for the specified fulltext query. Request parameters: query={}", query);

        if(!conf.isUseBdspClient()) {
            return atlasClient.fullTextSearch(query);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.fullTextSearch(query, null, null, null);
    }

    /**
     * Paged full-text search. excludeDeletedEntities is left null on the BDSP path.
     */
    public AtlasSearchResult fullTextSearch(String query, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified fulltext query. Request parameters: query={} limit={} offset={}", query, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.fullTextSearchWithParams(query, limit, offset);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.fullTextSearch(query, null, limit, offset);
    }

    /**
     * The Atlas client path calls FULL_TEXT_SEARCH directly so that excludeDeletedEntities can be
     * sent. Null values are left out of the query string.
     */
    public AtlasSearchResult fullTextSearch(String query, Boolean excludeDeletedEntities, Integer limit, Integer offset) throws Exception {
        LOG.info("Retrieves metadata for the specified fulltext query. Request parameters: query={} excludeDeletedEntities={} limit={} offset={}", query, excludeDeletedEntities, limit, offset);

        if(!conf.isUseBdspClient()) {
            return atlasClient.callAPI(AtlasClientV2.API_V2.FULL_TEXT_SEARCH, AtlasSearchResult.class,
                    queryParams("query", query, "excludeDeletedEntities", excludeDeletedEntities, "limit", limit, "offset", offset));
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.fullTextSearch(query, excludeDeletedEntities, limit, offset);
    }

    public AtlasSearchResult relationshipSearch(String guid, String relation, String sortBy, String sortOrder,
            Boolean excludeDeletedEntities, Integer limit, Integer offset) throws Exception {
        LOG.info("Relationship search to search for related entities satisfying the search parameters. Request parameters: guid={} relation={} sortBy={} sortOrder={} excludeDeletedEntities={} limit={} offset={}",
                guid, relation, sortBy, sortOrder, excludeDeletedEntities, limit, offset);

        if(!conf.isUseBdspClient()) {
            // The sort order arrives as a string. SortOrder.valueOf needs an exact constant name
            // and throws IllegalArgumentException for any other text; null stays null. The BDSP
            // path forwards the raw string instead.
            return atlasClient.relationshipSearch(guid, relation, sortBy, sortOrder != null ? SortOrder.valueOf(sortOrder) : null, excludeDeletedEntities, limit, offset);
        }

        DiscoveryApi discoveryApi = new DiscoveryApi(bdspClient);
        return discoveryApi.relationshipSearch(guid, relation, sortBy, sortOrder, excludeDeletedEntities, limit, offset);
    }

    /**
     * Bulk fetch with default options. The BDSP path sets all three flags to false explicitly.
     */
    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByGuids(List<String> guids) throws Exception {
        LOG.info("Calls bulk API to retrieve list of entities identified by its GUIDs. Request parameters: guids={}", guids);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntitiesByGuids(guids);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntitiesByGuids(guids, false, false, false);
    }

    /**
     * The Atlas client overload has no ignoreProcessRelationships parameter, so that flag only
     * takes effect on the BDSP path.
     */
    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByGuids(List<String> guids, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws Exception {
        LOG.info("Calls bulk API to retrieve list of entities identified by its GUIDs. Request parameters: guids={} minExtInfo={} ignoreRelationships={} ignoreProcessRelationships={}", guids, minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntitiesByGuids(guids, minExtInfo, ignoreRelationships);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntitiesByGuids(guids, minExtInfo, ignoreRelationships, ignoreProcessRelationships);
    }

    /**
     * Fetch by GUID with default options. The BDSP path passes false for minExtInfo,
     * ignoreRelationships and ignoreProcessRelationships.
     */
    public AtlasEntity.AtlasEntityWithExtInfo getEntityByGuid(String guid) throws Exception {
        LOG.info("Fetches complete definition of an entity given its GUID. Request parameters: guid={}", guid);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntityByGuid(guid);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntityByGuid(guid, false, false, false);
    }

    /**
     * As with the bulk fetch, ignoreProcessRelationships is forwarded only to the BDSP EntityApi.
     */
    public AtlasEntity.AtlasEntityWithExtInfo getEntityByGuid(String guid, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws Exception {
        LOG.info("Fetches complete definition of an entity given its GUID. Request parameters: guid={} minExtInfo={} ignoreRelationships={} ignoreProcessRelationships={}", guid, minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntityByGuid(guid, minExtInfo, ignoreRelationships);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntityByGuid(guid, minExtInfo, ignoreRelationships, ignoreProcessRelationships);
    }

    /**
     * Looks up one entity by its type and a map of unique attributes, for example qualifiedName.
     * The BDSP path passes false for all three flags.
     */
    public AtlasEntity.AtlasEntityWithExtInfo getEntityByAttribute(String typeName, Map<String,String> uniqAttributes) throws Exception {
        LOG.info("Fetches complete definition of an entity given its type and unique attribute. Request parameters: typeName={} uniqAttributes={}", typeName, uniqAttributes);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntityByAttribute(typeName, uniqAttributes);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntityByAttribute(typeName, uniqAttributes, false, false, false);
    }

    /**
     * getNavLineageInfo calls this with minExtInfo true, ignoreRelationships false and
     * ignoreProcessRelationships true. This keeps referred column entities without process
     * relations.
     */
    public AtlasEntity.AtlasEntityWithExtInfo getEntityByAttribute(String typeName, Map<String,String> uniqAttributes, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws Exception {
        LOG.info("Fetches complete definition of an entity given its type and unique attribute. Request parameters: typeName={} uniqAttributes={} minExtInfo={} ignoreRelationships={} ignoreProcessRelationships={}", typeName, uniqAttributes, minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntityByAttribute(typeName, uniqAttributes, minExtInfo, ignoreRelationships);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntityByAttribute(typeName, uniqAttributes, minExtInfo, ignoreRelationships, ignoreProcessRelationships);
    }

    /**
     * Bulk lookup by unique attributes, one map per entity, using default options.
     */
    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByAttribute(String typeName, List<Map<String,String>> uniqAttributesList) throws Exception {
        LOG.info("Calls bulk API to retrieve list of entities identified by its unique attributes. Request parameters: typeName={} uniqAttributesList={}", typeName, uniqAttributesList);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntitiesByAttribute(typeName, uniqAttributesList);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntitiesByAttribute(typeName, uniqAttributesList, false, false, false);
    }

    /**
     * ignoreProcessRelationships is dropped on the Atlas client path, as in the other entity
     * fetches.
     */
    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByAttribute(String typeName, List<Map<String,String>> uniqAttributesList, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws Exception {
        LOG.info("Calls bulk API to retrieve list of entities identified by its unique attributes. Request parameters: typeName={} uniqAttributesList={} minExtInfo={} ignoreRelationships={} ignoreProcessRelationships={}", typeName, uniqAttributesList, minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        if(!conf.isUseBdspClient()) {
            return atlasClient.getEntitiesByAttribute(typeName, uniqAttributesList, minExtInfo, ignoreRelationships);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.getEntitiesByAttribute(typeName, uniqAttributesList, minExtInfo, ignoreRelationships, ignoreProcessRelationships);
    }

    public AtlasLineageInfo getLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, Integer depth) throws Exception {
        // Defaults ignoreDeletedRelationships to false.
        return getLineageInfo(guid, direction, depth, false);
    }

    public AtlasLineageInfo getLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, Integer depth, Boolean ignoreDeletedRelationships) throws Exception {
        // Without the Gremlin switch, no cluster is built and the client argument to
        // _getLineageInfo is null; it is then unused.
        if(!conf.isConnectGremlinServersForLineage()) {
            return _getLineageInfo(guid, direction, depth, ignoreDeletedRelationships, null);
        }

        // Over Gremlin, a client to the servers the YAML file names serves this one call
        URI resource = Thread.currentThread().getContextClassLoader().getResource(conf.getGremlinServersConnectYamlFile()).toURI();
        Cluster gremlinCluster = Cluster.build(new File(resource.getPath())).create();
        try {
            return _getLineageInfo(guid, direction, depth, ignoreDeletedRelationships, gremlinCluster.connect());
        } finally {
            // Runs whether the lineage call returns or throws, so the cluster built for this
            // single call is closed on every exit.
            gremlinCluster.close();
        }
    }

    /**
     * Picks the source in a fixed order: the Gremlin switch comes first, then Atlas client versus
     * BDSP. When the Gremlin switch is on, the caller must pass a connected client. The Navigator
     * methods share one client across the table call and every column transformer.
     */
    public AtlasLineageInfo _getLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, Integer depth, Boolean ignoreDeletedRelationships, Client gremlinClient) throws Exception {
        if(conf.isConnectGremlinServersForLineage()) {
            LineageService lineageService = new LineageService(gremlinClient);
            return lineageService.getAtlasLineageInfo(guid, direction, depth, ignoreDeletedRelationships);
        }

        if(!conf.isUseBdspClient()) {
            // The Atlas client call takes no ignoreDeletedRelationships argument, so that flag
            // reaches only the Gremlin and BDSP paths.
            return atlasClient.getLineageInfo(guid, direction, depth);
        }

        LineageApi lineageApi = new LineageApi(bdspClient);
        return lineageApi.getLineageInfo(guid, direction, depth, ignoreDeletedRelationships);
    }

    /**
     * Table-level Navigator lineage, found by unique attributes. includeColumnLineage is unboxed,
     * so it must be non-null. Returns null when the table is not found or when column work times
     * out.
     */
    public NavLineageInfo getNavLineageInfo(Map<String, String> uniqAttributes,
                                            AtlasLineageInfo.LineageDirection direction,
                                            Integer depth,
                                            Boolean includeColumnLineage,
                                            Boolean ignoreDeletedRelationships) throws Exception {
        LOG.info("Retrieves lineage info about hive_table entity and transforms to Navigator format. Request parameters: uniqAttributes={} direction={} depth={} includeColumnLineage={}", uniqAttributes, direction, depth, includeColumnLineage);

        // minExtInfo true with ignoreRelationships false keeps the table's referred entities,
        // which supply the column list below.
        AtlasEntity.AtlasEntityWithExtInfo entity = getEntityByAttribute(AtlasConstants.ATLAS_TYPE_HIVE_TABLE, uniqAttributes, true, false, true);
        if(entity == null) {
            LOG.error("Failed to fetch a hive_table entity by the given unique attributes");
            return null;
        }

        Cluster gremlinCluster = null;
        Client gremlinClient = null;
        // One Gremlin cluster and client are opened here. They serve the table lineage and every
        // column transformer, and are closed only after the executor has finished or timed out.
        if(conf.isConnectGremlinServersForLineage()) {
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            URI resource = currentClassLoader.getResource(conf.getGremlinServersConnectYamlFile()).toURI();
            File resourceFile = new File(resource.getPath());
            gremlinCluster = Cluster.build(resourceFile).create();
            gremlinClient = gremlinCluster.connect();
        }

        LOG.info("Retrieves Atlas table lineage: {}", entity.getEntity().getAttribute(AtlasConstants.KEY_QUALIFIEDNAME));
        AtlasLineageInfo atlasLineageInfo = _getLineageInfo(entity.getEntity().getGuid(), direction, depth, ignoreDeletedRelationships, gremlinClient);

        LOG.info("Filters Atlas table lineage");
        // Prunes the lineage in place before the transform, so the Navigator result holds only
        // table and process nodes and the edges between them.
        filter(atlasLineageInfo);

        LOG.info("Transforms Atlas table lineage to Navigator format");
        NavLineageInfo navLineageInfo = new NavLineageInfo();
        // The base GUID is set first, then the pruned Atlas lineage is copied into the Navigator
        // structure.
        navLineageInfo.setBaseEntityGuid(atlasLineageInfo.getBaseEntityGuid());
        navLineageInfo.transform(atlasLineageInfo);

        if(includeColumnLineage) {
            LOG.info("Gets the list of column entities");
            List<AtlasEntity> columnEntities = new ArrayList<>();
            Map<String, AtlasEntity> referredEntities = entity.getReferredEntities();
            if(MapUtils.isNotEmpty(referredEntities)) {
                for(AtlasEntity referredEntity : referredEntities.values()) {
                    // Consider only active hive_column entities
                    if(AtlasConstants.ATLAS_TYPE_HIVE_COLUMN.equals(referredEntity.getTypeName()) && AtlasEntity.Status.ACTIVE == referredEntity.getStatus()) {
                        columnEntities.add(referredEntity);
                    }
                }
            }

            LOG.info("Starts separate threads to retrieve and transform the lineage of separate columns");
            // The pool size comes from configuration. Each transformer receives the same
            // navLineageInfo, this client and the shared Gremlin client, so the columns are
            // processed concurrently against one result object.
            ExecutorService executor = Executors.newFixedThreadPool(conf.getNumConcurrentThread());
            for(AtlasEntity columnEntity : columnEntities) {
                NavLineageTransformer transformer = new NavLineageTransformer(navLineageInfo, this, columnEntity, direction, depth, ignoreDeletedRelationships, gremlinClient);
                executor.execute(transformer);
            }
            // shutdown stops new tasks but lets queued ones run. awaitTermination then blocks for
            // up to five minutes for all columns to finish.
            executor.shutdown();
            boolean result = executor.awaitTermination(5, TimeUnit.MINUTES);

            // On timeout the partial result is dropped and the method returns null. The Gremlin
            // resources below are still closed.
            if(!result) {
                LOG.error("Timeout has elapsed before executor termination");
                navLineageInfo = null;
            }
        }

        if(gremlinClient != null) {
            gremlinClient.close();
        }
        if(gremlinCluster != null) {
            gremlinCluster.close();
        }

        LOG.info("Done the retrieval and transformation of lineage info");
        return navLineageInfo;
    }

    /**
     * GUID-based variant for either a table or a column. It computes no separate column lineage
     * and, unlike the attribute variant, always returns the transformed result once the entity is
     * found.
     */
    public NavLineageInfo getNavLineageInfo(String guid,
                                            AtlasLineageInfo.LineageDirection direction,
                                            Integer depth,
                                            Boolean ignoreDeletedRelationships) throws Exception {
        LOG.info("Retrieves lineage info about hive_table or hive_column entity and transforms to Navigator format. Request parameters: guid={} direction={} depth={}", guid, direction, depth);

        // Uses the same fetch options as the table variant. Here only the entity's type and GUID
        // are used afterwards.
        AtlasEntity.AtlasEntityWithExtInfo entity = getEntityByGuid(guid, true, false, true);
        if(entity == null) {
            LOG.error("Failed to fetch a hive_table/hive_column entity by the given guid");
            return null;
        }

        Cluster gremlinCluster = null;
        Client gremlinClient = null;
        if(conf.isConnectGremlinServersForLineage()) {
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            URI resource = currentClassLoader.getResource(conf.getGremlinServersConnectYamlFile()).toURI();
            File resourceFile = new File(resource.getPath());
            gremlinCluster = Cluster.build(resourceFile).create();
            gremlinClient = gremlinCluster.connect();
        }

        LOG.info("Retrieves Atlas table/column lineage: {}", entity.getEntity().getAttribute(AtlasConstants.KEY_QUALIFIEDNAME));
        AtlasLineageInfo atlasLineageInfo = _getLineageInfo(entity.getEntity().getGuid(), direction, depth, ignoreDeletedRelationships, gremlinClient);

        // Only table lineage is pruned. For a column, every node type that the lineage returns is
        // kept.
        if(AtlasConstants.ATLAS_TYPE_HIVE_TABLE.equals(entity.getEntity().getTypeName())) {
            LOG.info("Filters Atlas table lineage");
            filter(atlasLineageInfo);
        }

        LOG.info("Transforms Atlas lineage to Navigator format");
        NavLineageInfo navLineageInfo = new NavLineageInfo();
        navLineageInfo.setBaseEntityGuid(atlasLineageInfo.getBaseEntityGuid());
        navLineageInfo.transform(atlasLineageInfo);

        if(gremlinClient != null) {
            gremlinClient.close();
        }
        if(gremlinCluster != null) {
            gremlinCluster.close();
        }

        LOG.info("Done the retrieval and transformation of lineage info");
        return navLineageInfo;
    }

    /**
     * Mutates the given lineage in place, keeping only hive_table and hive_process nodes. When a
     * node is removed, each relation whose from or to ID equals its GUID is removed too. For
     * example, in table T, process P and hdfs_path H with edges T→P and P→H, H and edge P→H are
     * removed, leaving T→P.
     */
    private void filter(AtlasLineageInfo atlasLineageInfo) {
        Map<String, AtlasEntityHeader> guidEntityMap = atlasLineageInfo.getGuidEntityMap();
        Set<AtlasLineageInfo.LineageRelation> relations = atlasLineageInfo.getRelations();

        // Removal goes through the iterator, which updates the map without the
        // ConcurrentModificationException a direct remove inside the loop would cause.
        Iterator<AtlasEntityHeader> entityHeaderIter = guidEntityMap.values().iterator();

        // Removes entities that are not hive_table and hive_process
        while(entityHeaderIter.hasNext()) {
            AtlasEntityHeader entityHeader = entityHeaderIter.next();
            String typeName = entityHeader.getTypeName();
            String guid = entityHeader.getGuid();

            if(!AtlasConstants.ATLAS_TYPE_HIVE_TABLE.equals(typeName) && !AtlasConstants.ATLAS_TYPE_HIVE_PROCESS.equals(typeName)) {
                entityHeaderIter.remove();
                // Edges are dropped by GUID at the moment each node goes, so no relation is left
                // pointing to a removed entity.
                relations.removeIf(relation -> guid.equals(relation.getFromEntityId()) || guid.equals(relation.getToEntityId()));
            }
        }
    }

    /**
     * Exports to a new zip path and returns a result that holds that path. The request is handled
     * unchanged by whichever client is active.
     */
    public AtlasExportResult exportMetadata(AtlasExportRequest request) throws Exception {
        String dir = conf.getExportFileDirectory();
        // A blank or missing directory setting falls back to the JVM temp directory.
        if(StringUtils.isBlank(dir)) {
            dir = System.getProperty("java.io.tmpdir");
        }
        // The name combines the export prefix with the current time in milliseconds and the zip
        // suffix, passed through ApiUtils.generateRandomName, so repeated exports get different
        // file names.
        String file = ApiUtils.generateRandomName(AtlasConstants.ATLAS_EXPORT_ZIP_FILE_PREFIX + new Date().getTime(), AtlasConstants.ATLAS_EXPORT_ZIP_FILE_SUFFIX);
        String separator = System.getProperty("file.separator");
        String exportFile = dir + (dir.endsWith(separator) ? "" : separator) + file;

        try {
            LOG.info("Exporting the specified scope of Atlas metadata to files\nExport request: {}\nExport file: {}", request, exportFile);

            if(!conf.isUseBdspClient()) {
                atlasClient.exportData(request, exportFile);
            } else {
                ExportApi exportApi = new ExportApi(bdspClient);
                exportApi.exportData(request, exportFile);
            }

            LOG.info("Exported successfully");
        } catch (AtlasServiceException e) {
            LOG.error("Export failed with exception", e);
            throw e;
        }

        return new AtlasExportResult(exportFile);
    }

    /**
     * Hard-deletes the given GUIDs. The response's purged list reports which GUIDs were actually
     * removed.
     */
    public EntityMutationResponse purgeEntitiesByGuids(Set<String> guids) throws Exception {
        if(!conf.isUseBdspClient()) {
            return atlasClient.purgeEntitiesByGuids(guids);
        }

        EntityApi entityApi = new EntityApi(bdspClient);
        return entityApi.purgeEntitiesByGuids(guids);
    }

    // Query parameters from name and value pairs; null values are left out
    private static MultivaluedMap<String, String> queryParams(Object... namesAndValues) {
        MultivaluedMap<String, String> ret = new MultivaluedMapImpl();

        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                ret.add((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
            }
        }
        return ret;
    }

    // Purges entities that are in deleted state belonging to a specified type
    public void purgeEntitiesByType(String typeName) throws Exception {
        // typeName is placed directly into the DSL text, so it must be a plain type name.
        String query = "from " + typeName + " where __state = 'DELETED'";
        // Pages through DELETED entities 100 at a time, purging each page before fetching the
        // next.
        int limit = 100;
        int offset = 0;
        int totalSearchedEntityNum = 0;
        int totalPurgedEntityNum = 0;

        try {
            LOG.info("Purging {} entities that are in DELETED status", typeName);

            int searchedEntityNum;
            do {
                // offset counts only entities that were found but not purged, because purged ones
                // drop out of later results.
                AtlasSearchResult searchResult = dslSearch(query, limit, offset);
                List<AtlasEntityHeader> searchedEntities = searchResult.getEntities();

                if(searchedEntities != null) {
                    searchedEntityNum = searchedEntities.size();
                    totalSearchedEntityNum += searchedEntityNum;

                    LOG.info("Searched {} {} entities that are in DELETED status", searchedEntityNum, typeName);

                    Set<String> guids = new HashSet<>();
                    for(AtlasEntityHeader searchedEntity : searchedEntities) {
                        guids.add(searchedEntity.getGuid());
                    }

                    Set<String> notPurgedGuids = new HashSet<>(guids);
                    // An empty page skips the purge call. notPurgedGuids is then empty, so the
                    // offset does not move.
                    if(guids.size() > 0) {
                        EntityMutationResponse response = purgeEntitiesByGuids(guids);
                        int purgedEntityNum = response.getPurgedEntities() != null ? response.getPurgedEntities().size() : 0;
                        totalPurgedEntityNum += purgedEntityNum;

                        LOG.info("Purged {} related entities that are in DELETED status", purgedEntityNum);
                        if(response.getPurgedEntities() != null) {
                            // Each GUID that the response reports as purged is removed from the
                            // set; what remains is the number of rows to skip next time.
                            response.getPurgedEntities().forEach(purged -> notPurgedGuids.remove(purged.getGuid()));
                        }
                    }

                    // Purged entities leave the DELETED result set: the next page skips only those left behind
                    offset += notPurgedGuids.size();
                } else {
                    searchedEntityNum = 0;
                }
            } while (searchedEntityNum >= limit);

            LOG.info("Purged successfully. Total number of searched {} entity: {}. Total number of purged entity: {}", typeName, totalSearchedEntityNum, totalPurgedEntityNum);
        } catch (Exception e) {
            LOG.error("Purge failed with exception", e);
            throw e;
        }
    }

    /**
     * Collects the qualifiedName of each active hive_table in one database. The name is placed
     * directly into the DSL text.
     */
    public Set<String> getActiveTableNameList(String dbQualifiedName) throws Exception {
        Set<String> tableQualifiedNames = new HashSet<>();

        String query = "hive_table where __state = 'ACTIVE' and db.qualifiedName = '" + dbQualifiedName + "'";
        // The page size is the Atlas search maximum, so the fewest DSL calls are made.
        int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
        int offset = 0;
        int totalSearchedEntityNum = 0;

        LOG.info("Getting the set of active hive table qualified names in the given {} database", dbQualifiedName);

        int searchedEntityNum;
        do {
            AtlasSearchResult searchResult = dslSearch(query, limit, offset);
            List<AtlasEntityHeader> searchedEntities = searchResult.getEntities();

            if(searchedEntities != null) {
                searchedEntityNum = searchedEntities.size();
                totalSearchedEntityNum += searchedEntityNum;

                for (AtlasEntityHeader searchedEntity : searchedEntities) {
                    // Duplicate qualified names collapse in the set, so its size can be smaller
                    // than the logged total.
                    tableQualifiedNames.add((String) searchedEntity.getAttribute(AtlasConstants.KEY_QUALIFIEDNAME));
                }

                // Active tables are not removed while paging, so the offset advances by a full
                // page. For example, with a limit of 100, 250 tables take three calls: 100, 100,
                // then 50, which ends the loop.
                offset += limit;
            } else {
                searchedEntityNum = 0;
            }
        } while (searchedEntityNum >= limit);

        LOG.info("Gotten {} active hive tables in the given {} database", totalSearchedEntityNum, dbQualifiedName);
        return tableQualifiedNames;
    }

    /**
     * Same paging as getActiveTableNameList, but collects GUIDs instead of qualified names.
     */
    public Set<String> getActiveTableGuidList(String dbQualifiedName) throws Exception {
        Set<String> tableGuids = new HashSet<>();

        String query = "hive_table where __state = 'ACTIVE' and db.qualifiedName = '" + dbQualifiedName + "'";
        int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
        int offset = 0;
        int totalSearchedEntityNum = 0;

        LOG.info("Getting the set of active hive table guids in the given {} database", dbQualifiedName);

        int searchedEntityNum;
        do {
            AtlasSearchResult searchResult = dslSearch(query, limit, offset);
            List<AtlasEntityHeader> searchedEntities = searchResult.getEntities();

            if(searchedEntities != null) {
                searchedEntityNum = searchedEntities.size();
                totalSearchedEntityNum += searchedEntityNum;

                for (AtlasEntityHeader searchedEntity : searchedEntities) {
                    tableGuids.add(searchedEntity.getGuid());
                }

                // Advances by the full limit, since nothing is deleted between pages.
                offset += limit;
            } else {
                searchedEntityNum = 0;
            }
        } while (searchedEntityNum >= limit);

        LOG.info("Gotten {} active hive tables in the given {} database", totalSearchedEntityNum, dbQualifiedName);
        return tableGuids;
    }

    /**
     * Matches active databases whose qualifiedName ends in "@" plus the cluster name. The name is
     * placed directly into the DSL text.
     */
    public Set<String> getActiveDbNameList(String clusterName) throws Exception {
        Set<String> dbQualifiedNames = new HashSet<>();

        String query = "hive_db where __state = 'ACTIVE' and qualifiedName like '*@" + clusterName + "'";
        int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
        int offset = 0;
        int totalSearchedEntityNum = 0;

        LOG.info("Getting the set of active hive database qualified names in the given {} cluster", clusterName);

        int searchedEntityNum;
        do {
            AtlasSearchResult searchResult = dslSearch(query, limit, offset);
            List<AtlasEntityHeader> searchedEntities = searchResult.getEntities();

            if(searchedEntities != null) {
                searchedEntityNum = searchedEntities.size();
                totalSearchedEntityNum += searchedEntityNum;

                for (AtlasEntityHeader searchedEntity : searchedEntities) {
                    dbQualifiedNames.add((String) searchedEntity.getAttribute(AtlasConstants.KEY_QUALIFIEDNAME));
                }

                // A full page advances the offset by the limit; a short page ends the loop.
                offset += limit;
            } else {
                searchedEntityNum = 0;
            }
        } while (searchedEntityNum >= limit);

        LOG.info("Gotten {} active hive databases in the given {} cluster", totalSearchedEntityNum, clusterName);
        return dbQualifiedNames;
    }

    /**
     * Same cluster filter and paging as getActiveDbNameList, returning GUIDs instead of qualified
     * names.
     */
    public Set<String> getActiveDbGuidList(String clusterName) throws Exception {
        Set<String> dbGuids = new HashSet<>();

        String query = "hive_db where __state = 'ACTIVE' and qualifiedName like '*@" + clusterName + "'";
        int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
        int offset = 0;
        int totalSearchedEntityNum = 0;

        LOG.info("Getting the set of active hive database guids in the given {} cluster", clusterName);

        int searchedEntityNum;
        do {
            AtlasSearchResult searchResult = dslSearch(query, limit, offset);
            List<AtlasEntityHeader> searchedEntities = searchResult.getEntities();

            if(searchedEntities != null) {
                searchedEntityNum = searchedEntities.size();
                totalSearchedEntityNum += searchedEntityNum;

                for (AtlasEntityHeader searchedEntity : searchedEntities) {
                    dbGuids.add(searchedEntity.getGuid());
                }

                // A full page advances the offset by the limit; a short page or one with no entity
                // list ends the loop.
                offset += limit;
            } else {
                searchedEntityNum = 0;
            }
        } while (searchedEntityNum >= limit);

        LOG.info("Gotten {} active hive databases in the given {} cluster", totalSearchedEntityNum, clusterName);
        return dbGuids;
    }
}
