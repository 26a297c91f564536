/*
 * Runs AtlasApiClient end to end against an AtlasServerStub filled through hook messages, and
 * optionally against an embedded Gremlin Server whose TinkerGraph is seeded from the same store.
 * start builds the data, writes atlas.conf pointing at the server's port, and only then creates
 * the client. All tests share that client, the store and the guids map, so a test that purges
 * entities changes what later tests see. Each test checks one family of client calls against
 * results that follow from the small sales model built in fill.
 */
package org.apache.atlas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.client.model.AtlasExportResult;
import org.apache.atlas.client.model.nav.NavEntity;
import org.apache.atlas.client.model.nav.NavLineageInfo;
import org.apache.atlas.client.model.nav.NavNode;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.stub.AtlasServerStub;
import org.apache.atlas.stub.EntityStore;
import org.apache.tinkerpop.gremlin.server.GremlinServer;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AtlasApiClient against the Atlas stand-in, filled by hook messages, and a Gremlin Server with
 * TinkerGraph seeded in Atlas's graph shape. The build runs this class once per client mode
 * (use_bdsp_client false and true) and its lineage tests once more over Gremlin; the mode comes in
 * as system properties and goes into the atlas.conf the client reads from its working folder.
 */
class AtlasApiClientTest {
    /**
     * Shared by every test; gremlin stays null unless lineage over Gremlin is switched on, which
     * stop checks before shutting it down.
     */
    static AtlasServerStub atlas;
    static GremlinServer   gremlin;
    static AtlasApiClient  client;
    /**
     * Maps each stored entity's qualifiedName to its guid, deleted entities included, so tests can
     * look up the guids the store assigned.
     */
    static Map<String, String> guids = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // The port is read back from atlas.getPort() after start and goes into base_url.
        atlas = new AtlasServerStub(0, null, null).start();
        fill(atlas.getStore());

        File workDir = new File(System.getProperty("user.dir"));
        // System.getProperty returns null for a mode that is not set, and that null is written as
        // the text null.
        String conf  = "base_url=http://127.0.0.1:" + atlas.getPort() + "\natlas_api_version=2\nusername=admin\npassword=admin\n"
                     + "auth_name=HTTP_BASIC_AUTH\nnum_concurrent_thread=2\nexport_file_directory=" + workDir + "\n"
                     + "use_bdsp_client=" + System.getProperty("use_bdsp_client") + "\n"
                     + "connect_gremlin_servers_for_lineage=" + System.getProperty("connect_gremlin_servers_for_lineage") + "\n"
                     + "gremlin_servers_connect_yaml_file=gremlin-client.yaml\n";

        // Boolean.getBoolean is true only when the property equals true, ignoring case.
        if (Boolean.getBoolean("connect_gremlin_servers_for_lineage")) {
            gremlin = startGremlin(workDir);
        }
        workDir.mkdirs();
        Files.writeString(new File(workDir, "atlas.conf").toPath(), conf);
        // Created only after atlas.conf is written and, in Gremlin mode, after gremlin-client.yaml
        // exists, so the configuration is present from the client's first use.
        client = new AtlasApiClient();
    }

    @AfterAll
    static void stop() throws Exception {
        atlas.stop();
        if (gremlin != null) {
            // stop() returns a future, and join waits for the Gremlin Server to shut down before
            // the test class finishes.
            gremlin.stop().join();
        }
    }

    /** sales@cm holds orders (id, amount) and report (amount); query1 reads orders and writes report. */
    static void fill(EntityStore store) {
        // Every reference below is an AtlasObjectId by type and qualifiedName rather than by guid,
        // so entities can point at one another before any guid exists.
        AtlasEntity db      = entity("hive_db", "sales@cm", "sales");
        AtlasEntity orders  = entity("hive_table", "sales.orders@cm", "orders");
        AtlasEntity report  = entity("hive_table", "sales.report@cm", "report");
        AtlasEntity id      = entity("hive_column", "sales.orders.id@cm", "id");
        AtlasEntity amount  = entity("hive_column", "sales.orders.amount@cm", "amount");
        AtlasEntity total   = entity("hive_column", "sales.report.amount@cm", "amount");
        AtlasEntity query   = entity("hive_process", "query1@cm", "insert into report select * from orders");
        AtlasEntity colLin  = entity("hive_column_lineage", "query1@cm:sales.report.amount", "query1@cm:sales.report.amount");
        AtlasEntity old     = entity("hive_table", "sales.old@cm", "old");
        AtlasEntity gone    = entity("hive_table", "sales.gone@cm", "gone");

        orders.setAttribute("db", id(db));
        report.setAttribute("db", id(db));
        old.setAttribute("db", id(db));
        orders.setAttribute("columns", Arrays.asList(id(id), id(amount)));
        report.setAttribute("columns", Collections.singletonList(id(total)));
        id.setAttribute("table", id(orders));
        // Positions 0 and 1 order the orders columns, and navigatorLineageOfATableWithItsColumns
        // expects position 1 on amount.
        id.setAttribute("position", 0);
        amount.setAttribute("table", id(orders));
        amount.setAttribute("position", 1);
        total.setAttribute("table", id(report));
        total.setAttribute("position", 0);
        // query1 feeds orders into report, and its column lineage feeds orders.amount into
        // report.amount; these are the only entities with inputs or outputs, so startGremlin draws
        // edges for these two alone.
        query.setAttribute("inputs", Collections.singletonList(id(orders)));
        query.setAttribute("outputs", Collections.singletonList(id(report)));
        colLin.setAttribute("query", id(query));
        colLin.setAttribute("inputs", Collections.singletonList(id(amount)));
        colLin.setAttribute("outputs", Collections.singletonList(id(total)));

        AtlasEntity.AtlasEntitiesWithExtInfo entities = new AtlasEntity.AtlasEntitiesWithExtInfo();
        Arrays.asList(db, orders, report, id, amount, total, query, colLin, old, gone).forEach(entities::addEntity);
        // One create request holds the whole model; the delete below then marks old and gone
        // DELETED while orders and report stay ACTIVE, which the searches, purge and active-list
        // tests rely on.
        store.apply(new HookNotification.EntityCreateRequestV2("test", entities));

        // more DELETED temporary tables than one page of purgeEntitiesByType
        AtlasEntity.AtlasEntitiesWithExtInfo temporary = new AtlasEntity.AtlasEntitiesWithExtInfo();
        List<AtlasObjectId>                  deleted   = new ArrayList<>();
        // The 150 tables plus old and gone give 152 ids in the single delete request.
        for (int i = 0; i < 150; i++) {
            AtlasEntity tmp = entity("tmp_table", "tmp" + i + "@cm", "tmp" + i);
            temporary.addEntity(tmp);
            deleted.add(id(tmp));
        }
        deleted.add(id(old));
        deleted.add(id(gone));
        store.apply(new HookNotification.EntityCreateRequestV2("test", temporary));
        store.apply(new HookNotification.EntityDeleteRequestV2("test", deleted));

        // Read after the delete, so the guids of deleted entities are recorded too.
        for (AtlasEntity e : store.all()) {
            guids.put((String) e.getAttribute("qualifiedName"), e.getGuid());
        }
    }

    static AtlasEntity entity(String type, String qualifiedName, String name) {
        // Sets only qualifiedName and name and leaves the guid to the store.
        AtlasEntity ret = new AtlasEntity(type);
        ret.setAttribute("qualifiedName", qualifiedName);
        ret.setAttribute("name", name);
        return ret;
    }

    static AtlasObjectId id(AtlasEntity entity) {
        // The reference carries no guid, only the target's type and its qualifiedName.
        return new AtlasObjectId(entity.getTypeName(), "qualifiedName", entity.getAttribute("qualifiedName"));
    }

    /**
     * Gremlin Server with TinkerGraph, results sent as strings, seeded with the stand-in's lineage
     * in Atlas's graph shape; the client YAML the code reads goes on the test classpath.
     */
    static GremlinServer startGremlin(File workDir) throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket is closed so Gremlin Server
        // can bind that port.
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        workDir.mkdirs();
        File graphProperties = new File(workDir, "tinkergraph.properties");
        File initScript      = new File(workDir, "init.groovy");
        // The LONG id managers give TinkerGraph numeric vertex and edge ids.
        Files.writeString(graphProperties.toPath(), "gremlin.graph=org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph\n"
                + "gremlin.tinkergraph.vertexIdManager=LONG\ngremlin.tinkergraph.edgeIdManager=LONG\n");
        // The init script binds g to a traversal of the graph so that scripts the client sends can
        // use g.
        Files.writeString(initScript.toPath(), "def globals = [:]\nglobals << [g : traversal().withEmbedded(graph)]\n");
        // The server's serializer sets serializeResultToString, matching the client YAML written
        // below; both sides must use the same serializer settings.
        String yaml = "host: 127.0.0.1\nport: " + port + "\ngraphs: { graph: '" + graphProperties + "' }\n"
                    + "scriptEngines: { gremlin-groovy: { plugins: {\n"
                    + "  org.apache.tinkerpop.gremlin.server.jsr223.GremlinServerGremlinPlugin: {},\n"
                    + "  org.apache.tinkerpop.gremlin.tinkergraph.jsr223.TinkerGraphGremlinPlugin: {},\n"
                    + "  org.apache.tinkerpop.gremlin.jsr223.ScriptFileGremlinPlugin: { files: ['" + initScript + "'] } } } }\n"
                    + "serializers:\n  - { className: org.apache.tinkerpop.gremlin.util.ser.GraphBinaryMessageSerializerV1, config: { serializeResultToString: true } }\n";
        GremlinServer server = new GremlinServer(Settings.read(new java.io.ByteArrayInputStream(yaml.getBytes())));
        server.start().join();

        // Vertices are added directly to the server's graph object, with no script round trip.
        Graph graph = server.getServerGremlinExecutor().getGraphManager().getGraph("graph");
        Map<String, Vertex> vertices = new HashMap<>();
        for (AtlasEntity e : atlas.getStore().all()) {
            // Property names follow Atlas's graph layout: __guid, __typeName, __state, and
            // attribute keys qualified by a type name, such as hive_column.position for a column's
            // position.
            Vertex v = graph.addVertex(T.label, "vertex");
            v.property("__guid", e.getGuid());
            v.property("__typeName", e.getTypeName());
            v.property("__state", e.getStatus().name());
            v.property("Referenceable.qualifiedName", e.getAttribute("qualifiedName"));
            v.property("Asset.name", e.getAttribute("name"));
            if (e.getAttribute("position") != null) {
                v.property(e.getTypeName() + ".position", e.getAttribute("position"));
            }
            vertices.put(e.getGuid(), v);
        }
        for (AtlasEntity e : atlas.getStore().all()) {
            // Each reference in inputs or outputs becomes an ACTIVE edge from the process vertex,
            // for example query1 to orders labelled __Process.inputs and query1 to report labelled
            // __Process.outputs, four edges in all; the lookups rely on the store having set a
            // guid in each stored reference.
            for (String side : new String[] {"inputs", "outputs"}) {
                if (e.getAttribute(side) != null) {
                    for (Object ref : (List<?>) e.getAttribute(side)) {
                        vertices.get(e.getGuid()).addEdge("__Process." + side, vertices.get(((AtlasObjectId) ref).getGuid()), "__state", "ACTIVE");
                    }
                }
            }
        }

        // The classpath root of the test classes, where gremlin-client.yaml, the file named in
        // atlas.conf, is written.
        File classes = new File(AtlasApiClientTest.class.getResource("/").toURI());
        Files.writeString(new File(classes, "gremlin-client.yaml").toPath(), "hosts: [127.0.0.1]\nport: " + port + "\n"
                + "serializer: { className: org.apache.tinkerpop.gremlin.util.ser.GraphBinaryMessageSerializerV1, config: { serializeResultToString: true } }\n");
        return server;
    }

    static Set<String> names(AtlasSearchResult result) {
        // A result without entities counts as empty, and a set makes the checks ignore order and
        // duplicates.
        return result.getEntities() == null ? Collections.emptySet()
                : result.getEntities().stream().map(h -> (String) h.getAttribute("qualifiedName")).collect(Collectors.toSet());
    }

    @Test
    void searches() throws Exception {
        // orders and report are the ACTIVE tables; old and gone are deleted, so the true flag
        // leaves them out.
        assertEquals(Set.of("sales.orders@cm", "sales.report@cm"), names(client.basicSearch("hive_table", null, null, true, 10, 0)));
        // Only containment is checked, because gone may already have been purged by another test
        // sharing the store.
        assertTrue(names(client.basicSearch("hive_table", null, null, false, 10, 0)).contains("sales.old@cm"));

        SearchParameters parameters = new SearchParameters();
        parameters.setTypeName("hive_column");
        parameters.setEntityFilters(new SearchParameters.FilterCriteria());
        parameters.getEntityFilters().setAttributeName("name");
        parameters.getEntityFilters().setOperator(SearchParameters.Operator.EQ);
        parameters.getEntityFilters().setAttributeValue("amount");
        parameters.setLimit(10);
        // Two columns are named amount, one in each table, so both match the EQ filter.
        assertEquals(Set.of("sales.orders.amount@cm", "sales.report.amount@cm"), names(client.facetedSearch(parameters)));

        assertEquals(Set.of("sales.orders@cm"), names(client.dslSearch("hive_table where name = 'orders'")));
        assertEquals(Set.of("sales.report@cm"), names(client.dslSearch("hive_table where name like 'rep*'", 10, 0)));
        assertEquals(Set.of("sales.orders.id@cm"), names(client.dslSearch("hive_column", null, "where table.name = 'orders' and name = 'id'", 10, 0)));
        // Limit 1 at offset 1 returns the second of the two active tables.
        assertEquals(1, client.dslSearch("hive_table where __state = 'ACTIVE'", 1, 1).getEntities().size());

        assertEquals(Set.of("sales.old@cm"), names(client.fullTextSearch("old")));
        assertEquals(Set.of("sales.report@cm"), names(client.fullTextSearch("report@cm", 10, 0)));
        // With deleted entities excluded, the old table, which is deleted, no longer matches.
        assertTrue(names(client.fullTextSearch("old", true, 10, 0)).isEmpty());

        // The match is by prefix: orders and old start with o, and old is returned even though it
        // is deleted, while report and gone, which only contain an o, are not returned.
        assertEquals(Set.of("sales.orders@cm", "sales.old@cm"), names(client.searchByAttribute("hive_table", "name", "o", 10, 0)));

        AtlasSearchResult columns = client.relationshipSearch(guids.get("sales.orders@cm"), "columns", "name", "DESCENDING", true, 10, 0);
        // Sorted by name descending, id comes before amount.
        assertEquals(Arrays.asList("id", "amount"), columns.getEntities().stream().map(h -> h.getAttribute("name")).collect(Collectors.toList()));
    }

    @Test
    void entities() throws Exception {
        String ordersGuid = guids.get("sales.orders@cm");

        AtlasEntity.AtlasEntityWithExtInfo orders = client.getEntityByGuid(ordersGuid);
        assertEquals("sales.orders@cm", orders.getEntity().getAttribute("qualifiedName"));
        // The fetched table brings its columns along as referred entities.
        assertNotNull(orders.getReferredEntity(guids.get("sales.orders.id@cm")));
        assertEquals(ordersGuid, client.getEntityByGuid(ordersGuid, true, false, true).getEntity().getGuid());

        Map<String, String> unique = Collections.singletonMap("qualifiedName", "sales.report@cm");
        assertEquals(guids.get("sales.report@cm"), client.getEntityByAttribute("hive_table", unique).getEntity().getGuid());
        assertEquals(guids.get("sales.report@cm"), client.getEntityByAttribute("hive_table", unique, false, true, false).getEntity().getGuid());

        List<String> both = Arrays.asList(ordersGuid, guids.get("sales.report@cm"));
        // The bulk forms, by guid and by unique attribute, each return one entity per requested
        // item whatever flags are passed.
        assertEquals(2, client.getEntitiesByGuids(both).getEntities().size());
        assertEquals(2, client.getEntitiesByGuids(both, false, false, false).getEntities().size());

        List<Map<String, String>> uniques = Arrays.asList(unique, Collections.singletonMap("qualifiedName", "sales.orders@cm"));
        assertEquals(2, client.getEntitiesByAttribute("hive_table", uniques).getEntities().size());
        assertEquals(2, client.getEntitiesByAttribute("hive_table", uniques, true, false, false).getEntities().size());
    }

    @Test
    void lineage() throws Exception {
        String orders = guids.get("sales.orders@cm");
        String query  = guids.get("query1@cm");
        String report = guids.get("sales.report@cm");

        AtlasLineageInfo input = client.getLineageInfo(report, AtlasLineageInfo.LineageDirection.INPUT, 3);
        // Input lineage of report at depth 3 reaches back through query1 to orders; each relation
        // is written as from>to.
        assertEquals(Set.of(orders, query, report), input.getGuidEntityMap().keySet());
        assertEquals(Set.of(orders + ">" + query, query + ">" + report),
                     input.getRelations().stream().map(r -> r.getFromEntityId() + ">" + r.getToEntityId()).collect(Collectors.toSet()));
        assertEquals("hive_process", input.getGuidEntityMap().get(query).getTypeName());

        AtlasLineageInfo output = client.getLineageInfo(orders, AtlasLineageInfo.LineageDirection.OUTPUT, 1, false);
        // Depth 1 from orders still returns report beside orders and query1.
        assertEquals(Set.of(orders, query, report), output.getGuidEntityMap().keySet());
        // Nothing feeds orders, so its input lineage has no relations.
        assertTrue(client.getLineageInfo(orders, AtlasLineageInfo.LineageDirection.INPUT, 3).getRelations().isEmpty());
    }

    @Test
    void navigatorLineageOfATableWithItsColumns() throws Exception {
        // Looked up by qualifiedName; this call returns column nodes, unlike the one below that
        // passes false after the depth.
        NavLineageInfo info = client.getNavLineageInfo(Collections.singletonMap("qualifiedName", "sales.orders@cm"),
                AtlasLineageInfo.LineageDirection.OUTPUT, 3, true, false);

        NavNode orders = info.getNode(guids.get("sales.orders@cm"));
        NavNode query  = info.getNode(guids.get("query1@cm"));
        assertEquals(NavEntity.EntityType.TABLE, orders.getEntity().getType());
        assertEquals(NavEntity.EntityType.OPERATION, query.getEntity().getType());
        // An operation lists its inputs and outputs by qualifiedName, and the table's DATA_FLOW
        // children hold the operation's id.
        assertEquals(Collections.singletonList("sales.orders@cm"), query.getEntity().getInputs());
        assertEquals(Collections.singletonList("sales.report@cm"), query.getEntity().getOutputs());
        assertEquals(Collections.singletonList(query.getId()), orders.getChildren().get(NavNode.RelationType.DATA_FLOW.toString()));

        NavNode amount = info.getNode(guids.get("sales.orders.amount@cm"));
        assertEquals(NavEntity.EntityType.FIELD, amount.getEntity().getType());
        // The position comes from the column's position attribute set in fill.
        assertEquals(Integer.valueOf(1), amount.getEntity().getPosition());
        assertEquals(NavEntity.EntityType.SUB_OPERATION, info.getNode(guids.get("query1@cm:sales.report.amount")).getEntity().getType());
        // The database is not a lineage node.
        assertTrue(info.getNodes().stream().noneMatch(n -> "sales@cm".equals(n.getEntity().getQualifiedName())));

        NavLineageInfo withoutColumns = client.getNavLineageInfo(guids.get("sales.report@cm"), AtlasLineageInfo.LineageDirection.INPUT, 3, false);
        // Without columns, only report, query1 and orders remain.
        assertEquals(3, withoutColumns.getNodes().size());
        assertNull(withoutColumns.getNode(guids.get("sales.orders.amount@cm")));
    }

    @Test
    void exportIsReadBackByAtlasExportResult() throws Exception {
        AtlasExportRequest request = new AtlasExportRequest();
        request.setItemsToExport(Collections.singletonList(new AtlasObjectId("hive_table", "qualifiedName", "sales.orders@cm")));
        // Copied into a HashMap, which gives a mutable options map rather than an immutable
        // singleton.
        request.setOptions(new HashMap<>(Collections.singletonMap(AtlasExportRequest.OPTION_FETCH_TYPE, AtlasExportRequest.FETCH_TYPE_FULL)));

        AtlasExportResult result = client.exportMetadata(request);
        Set<String> exported = new HashSet<>();
        // The result is read as an iterator of entities, and isSuccess is checked after the
        // iterator is drained.
        while (result.hasNext()) {
            exported.add((String) result.next().getEntity().getAttribute("qualifiedName"));
        }

        assertTrue(result.isSuccess());
        // A full fetch of orders also brings its database and columns, but not the process that
        // reads the table.
        assertTrue(exported.containsAll(Set.of("sales.orders@cm", "sales@cm", "sales.orders.id@cm", "sales.orders.amount@cm")));
        assertTrue(!exported.contains("query1@cm"));
    }

    @Test
    void purgeTakesOnlyDeletedEntities() throws Exception {
        // gone is DELETED and orders is ACTIVE, and only gone comes back as purged.
        Set<String> purged = client.purgeEntitiesByGuids(Set.of(guids.get("sales.gone@cm"), guids.get("sales.orders@cm")))
                .getPurgedEntities().stream().map(AtlasEntityHeader::getGuid).collect(Collectors.toSet());
        assertEquals(Set.of(guids.get("sales.gone@cm")), purged);

        // Must clear all 150 deleted tmp tables, more than one page, for the search below to come
        // back empty, while orders must survive.
        client.purgeEntitiesByType("tmp_table");
        assertTrue(client.dslSearch("tmp_table").getEntities().isEmpty());
        assertNotNull(client.getEntityByGuid(guids.get("sales.orders@cm")));
    }

    @Test
    void activeTablesAndDatabases() throws Exception {
        // Only the ACTIVE tables of sales@cm are listed; the deleted old and gone are left out.
        assertEquals(Set.of("sales.orders@cm", "sales.report@cm"), client.getActiveTableNameList("sales@cm"));
        assertEquals(Set.of(guids.get("sales.orders@cm"), guids.get("sales.report@cm")), client.getActiveTableGuidList("sales@cm"));
        // sales@cm is the only database in the model, so it is the single match for cm.
        assertEquals(Set.of("sales@cm"), client.getActiveDbNameList("cm"));
        assertEquals(Set.of(guids.get("sales@cm")), client.getActiveDbGuidList("cm"));
    }
}
