/*
 * Answers a subset of the Atlas server's REST routes on the loopback interface only, from entities
 * built out of hook notifications posted over REST and held in memory. Unlike the Atlas server,
 * which keeps its metadata in a persistent store, all entities are gone once the process stops.
 */
package org.apache.atlas.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.notification.hook.HookMessageDeserializer;
import org.apache.atlas.type.AtlasType;

/**
 * A small working stand-in for the Atlas server (stubs/), for tests and local tries: no Atlas
 * server can run here. It takes the hooks' notifications over Atlas's REST notification route,
 * applies them to an in-memory {@link EntityStore}, and answers Atlas's entity, search, lineage,
 * export and purge REST calls from it ({@link EntityQueries}).
 * Start it with {@code java ... org.apache.atlas.stub.AtlasServerStub PORT [USER PASSWORD]}.
 */
public class AtlasServerStub {
    private static final String API                  = "/api/atlas/v2/";
    private static final String NOTIFICATION_PATH    = "/api/atlas/v2/notification/topic/";
    private static final String ENTITY_GUID_PATH     = "/api/atlas/v2/entity/guid/";
    private static final String ENTITY_UNIQUE_PATH   = "/api/atlas/v2/entity/uniqueAttribute/type/";

    private final EntityStore             store        = new EntityStore();
    private final EntityQueries           queries      = new EntityQueries(store);
    private       HookMessageDeserializer deserializer;
    private final HttpServer              server;
    private final String                  authorization;

    public AtlasServerStub(int port, String user, String password) throws IOException {
        server        = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int             port = args.length > 0 ? Integer.parseInt(args[0]) : 21000;
        AtlasServerStub stub = new AtlasServerStub(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null).start();

        System.out.println("Atlas stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    public AtlasServerStub start() {
        server.start();

        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * Writes an atlas-application.properties into dir that routes a hook's notifications to this
     * stand-in over REST, and points atlas.conf at it; for a hook started in the same process.
     */
    public AtlasServerStub configureHook(java.io.File dir, String namespace) throws IOException {
        String conf = "atlas.hook.rest.notification.enabled=true\n"
                    + "atlas.rest.address=http://127.0.0.1:" + getPort() + "\n"
                    + "atlas.notification.hook.asynchronous=false\n"
                    + "atlas.metadata.namespace=" + namespace + "\n"
                    + "atlas.jaas.KafkaClient.option.keyTab=/etc/security/keytabs/atlas.keytab\n"
                    + "atlas.jaas.KafkaClient.option.principal=atlas@EXAMPLE.COM\n";

        java.nio.file.Files.writeString(new java.io.File(dir, "atlas-application.properties").toPath(), conf);
        System.setProperty("atlas.conf", dir.getAbsolutePath());

        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public EntityStore getStore() {
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Access is either open or granted to one exact Basic header for a single user and
            // password. The Atlas server also offers Kerberos, LDAP and file-based users, none of
            // which this stub checks.
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("ATLAS-401-00-000", "Unauthorized"));
                return;
            }

            String                    path   = exchange.getRequestURI().getPath();
            String                    method = exchange.getRequestMethod();
            Map<String, List<String>> query  = query(exchange);

            if ("OPTIONS".equals(method)) {
                // the REST client's probe when Kerberos authentication is on
                send(exchange, 200, null);
            } else if ("POST".equals(method) && path.startsWith(NOTIFICATION_PATH)) {
                String[] messages = AtlasType.fromJson(body(exchange), String[].class);

                for (String message : messages) {
                    HookNotification notification = deserialize(message);

                    // null while a split message is still incomplete
                    if (notification != null) {
                        store.apply(notification);
                    }
                }
                send(exchange, 204, null);
            } else if ("GET".equals(method) && path.startsWith(ENTITY_GUID_PATH)) {
                String guid = path.substring(ENTITY_GUID_PATH.length());

                sendEntity(exchange, store.getByGuid(guid), "Given instance guid " + guid + " is invalid/not found");
            } else if ("GET".equals(method) && path.startsWith(ENTITY_UNIQUE_PATH)) {
                String typeName      = path.substring(ENTITY_UNIQUE_PATH.length());
                List<String> qNames  = query.getOrDefault("attr:" + EntityStore.QUALIFIED_NAME, new ArrayList<>());
                Object qualifiedName = qNames.isEmpty() ? null : qNames.get(0);

                sendEntity(exchange, store.getByUniqueAttribute(typeName, qualifiedName),
                           "Instance " + typeName + " with unique attribute {qualifiedName=" + qualifiedName + "} does not exist");
            } else if ("GET".equals(method) && (path.equals(API + "entity/bulk") || path.equals(API + "entity/bulk/"))) {
                List<AtlasEntity> entities = new ArrayList<>();

                query.getOrDefault("guid", new ArrayList<>()).forEach(guid -> add(entities, store.getByGuid(guid)));
                send(exchange, 200, AtlasType.toJson(queries.withExtInfo(entities)));
            } else if ("GET".equals(method) && path.startsWith(API + "entity/bulk/uniqueAttribute/type/")) {
                String            typeName = path.substring((API + "entity/bulk/uniqueAttribute/type/").length());
                List<AtlasEntity> entities = new ArrayList<>();

                for (int i = 0; query.containsKey("attr_" + i + ":" + EntityStore.QUALIFIED_NAME); i++) {
                    add(entities, store.getByUniqueAttribute(typeName, first(query, "attr_" + i + ":" + EntityStore.QUALIFIED_NAME)));
                }
                send(exchange, 200, AtlasType.toJson(queries.withExtInfo(entities)));
            } else if ("GET".equals(method) && path.equals(API + "search/dsl")) {
                send(exchange, 200, AtlasType.toJson(queries.dsl(first(query, "typeName"), first(query, "query"), integer(query, "limit"), integer(query, "offset"))));
            } else if (path.equals(API + "search/basic")) {
                // Any method other than POST on this route is read as a GET from query parameters,
                // whereas the Atlas server offers basic search only over GET and POST.
                SearchParameters parameters;

                if ("POST".equals(method)) {
                    parameters = AtlasType.fromJson(body(exchange), SearchParameters.class);
                } else {
                    parameters = new SearchParameters();
                    parameters.setTypeName(first(query, "typeName"));
                    parameters.setQuery(first(query, "query"));
                    parameters.setExcludeDeletedEntities(Boolean.parseBoolean(first(query, "excludeDeletedEntities")));
                    parameters.setLimit(integer(query, "limit") != null ? integer(query, "limit") : 0);
                    parameters.setOffset(integer(query, "offset") != null ? integer(query, "offset") : 0);
                }
                send(exchange, 200, AtlasType.toJson(queries.basic(parameters)));
            } else if ("GET".equals(method) && path.equals(API + "search/attribute")) {
                send(exchange, 200, AtlasType.toJson(queries.attribute(first(query, "typeName"), first(query, "attrName"), first(query, "attrValuePrefix"),
                                                                       integer(query, "limit"), integer(query, "offset"))));
            } else if ("GET".equals(method) && path.equals(API + "search/fulltext")) {
                send(exchange, 200, AtlasType.toJson(queries.fullText(first(query, "query"), Boolean.parseBoolean(first(query, "excludeDeletedEntities")),
                                                                      integer(query, "limit"), integer(query, "offset"))));
            } else if ("GET".equals(method) && path.equals(API + "search/relationship")) {
                send(exchange, 200, AtlasType.toJson(queries.relationship(first(query, "guid"), first(query, "relation"), first(query, "sortBy"), first(query, "sortOrder"),
                                                                          Boolean.parseBoolean(first(query, "excludeDeletedEntities")), integer(query, "limit"), integer(query, "offset"))));
            } else if ("GET".equals(method) && path.startsWith(API + "lineage/")) {
                String direction = first(query, "direction");

                send(exchange, 200, AtlasType.toJson(queries.lineage(path.substring((API + "lineage/").length()),
                        AtlasLineageInfo.LineageDirection.valueOf(direction == null ? "BOTH" : direction), integer(query, "depth") != null ? integer(query, "depth") : 3)));
            } else if ("POST".equals(method) && path.equals("/api/atlas/admin/export")) {
                byte[] zip = queries.export(AtlasType.fromJson(body(exchange), AtlasExportRequest.class));

                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
            } else if ("PUT".equals(method) && path.startsWith("/api/atlas/admin/purge")) {
                send(exchange, 200, AtlasType.toJson(queries.purge(Arrays.asList(AtlasType.fromJson(body(exchange), String[].class)))));
            } else {
                send(exchange, 404, error("ATLAS-404-00-000", "No handler for " + method + " " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, error("ATLAS-500-00-000", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /**
     * The deserializer reads Atlas's settings once made, so it is made at the first message: a
     * process that holds the stand-in and a hook loads the hook's settings first.
     */
    private synchronized HookNotification deserialize(String message) {
        if (deserializer == null) {
            deserializer = new HookMessageDeserializer();
        }
        return deserializer.deserialize(message);
    }

    private void sendEntity(HttpExchange exchange, AtlasEntity entity, String notFound) throws IOException {
        if (entity == null) {
            send(exchange, 404, error("ATLAS-404-00-005", notFound));
        } else {
            send(exchange, 200, AtlasType.toJson(queries.withExtInfo(entity)));
        }
    }

    private static void add(List<AtlasEntity> entities, AtlasEntity entity) {
        if (entity != null) {
            entities.add(entity);
        }
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);

        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Integer integer(Map<String, List<String>> query, String name) {
        String value = first(query, name);

        return value == null ? null : Integer.valueOf(value);
    }

    static String error(String code, String message) {
        Map<String, String> ret = new LinkedHashMap<>();

        ret.put("errorCode", code);
        ret.put("errorMessage", message);

        return AtlasType.toJson(ret);
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> ret   = new LinkedHashMap<>();
        String                    query = exchange.getRequestURI().getRawQuery();

        if (query != null) {
            for (String pair : query.split("&")) {
                int    eq    = pair.indexOf('=');
                String name  = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);

                ret.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return ret;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);

        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
