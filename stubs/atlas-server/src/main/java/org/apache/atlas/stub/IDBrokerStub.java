package org.apache.atlas.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.apache.atlas.type.AtlasType;

/**
 * A plain stand-in for the IDBroker sign-in service (stubs/): it answers the credentials call,
 * {@code GET <path>/cab/api/v1/credentials}, with the credentials it was given, valid for an hour,
 * in both the Azure token form and the AWS form, and answers the client's OPTIONS probes with 200.
 * Start it with {@code java ... org.apache.atlas.stub.IDBrokerStub PORT ACCESS_KEY SECRET_KEY ACCESS_TOKEN}.
 */
public class IDBrokerStub {
    private static final String CREDENTIALS_PATH = "/cab/api/v1/credentials";

    private final HttpServer server;

    public IDBrokerStub(int port, String accessKey, String secretKey, String accessToken) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("OPTIONS".equals(exchange.getRequestMethod())) {
                    AtlasServerStub.send(exchange, 200, null);
                } else if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith(CREDENTIALS_PATH)) {
                    long                expiresAt   = System.currentTimeMillis() + 3600_000L;
                    Map<String, Object> reply       = new LinkedHashMap<>();
                    Map<String, Object> credentials = new LinkedHashMap<>();

                    reply.put("access_token", accessToken);
                    reply.put("expires_on", String.valueOf(expiresAt / 1000));
                    reply.put("token_type", "Bearer");
                    credentials.put("AccessKeyId", accessKey);
                    credentials.put("SecretAccessKey", secretKey);
                    credentials.put("SessionToken", accessToken);
                    credentials.put("Expiration", expiresAt);
                    reply.put("Credentials", credentials);
                    reply.put("AssumedRoleUser", Map.of("AssumedRole", "extractor", "Arn", "arn:aws:sts::000000000000:assumed-role/extractor"));
                    AtlasServerStub.send(exchange, 200, AtlasType.toJson(reply));
                } else {
                    AtlasServerStub.send(exchange, 404, AtlasServerStub.error("404", "Not found"));
                }
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        IDBrokerStub stub = new IDBrokerStub(Integer.parseInt(args[0]), args[1], args[2], args[3]).start();

        System.out.println("IDBroker stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    public IDBrokerStub start() {
        server.start();

        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
