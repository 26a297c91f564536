/*
 * Turns API calls into java.net.http requests. invoke and download both go through send, which
 * copies the query list, lets the selected Authentication add parameters and headers, builds an
 * encoded URL under basePath, sends the body as JSON, and turns any non-2xx status or I/O failure
 * into ApiException. invoke then decodes the UTF-8 body with the shared JSON instance, while
 * download writes the raw bytes to a file. Authentications must be registered with
 * setAuthentication before setUsername, setPassword or authName affect them, and send reads the
 * settings again on each call.
 */
package org.apache.bdsp.client;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.bdsp.client.auth.Authentication;
import org.apache.bdsp.client.auth.HttpBasicAuth;

/**
 * Sends the API classes' requests to the server at the base path and reads the answers with
 * {@link JSON}; the authentication named by authName is applied to every request.
 */
public class ApiClient {
    /**
     * Paths from the API classes are appended to this text as is: basePath + "/lineage/g1" gives
     * .../api/atlas/v2/lineage/g1, so a trailing slash here would double the slash.
     */
    private String  basePath              = "http://localhost:21000/api/atlas/v2";
    private boolean verifyingSsl          = true;
    private boolean lenientOnJson         = false;
    private boolean lenientDatetimeFormat = true;
    /**
     * Key into authentications; null sends requests without authentication, and so does a name
     * with no registered entry.
     */
    private String  authName;

    private final Map<String, Authentication> authentications = new HashMap<>();
    private final JSON                        json;

    public ApiClient() {
        json = new JSON(this);
    }

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public boolean isVerifyingSsl() {
        return verifyingSsl;
    }

    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;
        return this;
    }

    public boolean isLenientOnJson() {
        return lenientOnJson;
    }

    public ApiClient setLenientOnJson(boolean lenientOnJson) {
        this.lenientOnJson = lenientOnJson;
        return this;
    }

    public ApiClient setLenientDatetimeFormat(boolean lenientDatetimeFormat) {
        this.lenientDatetimeFormat = lenientDatetimeFormat;
        return this;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public void setAuthentication(String name, Authentication authentication) {
        authentications.put(name, authentication);
    }

    /**
     * Sets the username of every HTTP basic authentication.
     */
    public void setUsername(String username) {
        // Changes only entries already registered; an HttpBasicAuth added later keeps its own
        // username.
        for (Authentication auth : authentications.values()) {
            if (auth instanceof HttpBasicAuth) {
                ((HttpBasicAuth) auth).setUsername(username);
            }
        }
    }

    /**
     * Sets the password of every HTTP basic authentication.
     */
    public void setPassword(String password) {
        for (Authentication auth : authentications.values()) {
            if (auth instanceof HttpBasicAuth) {
                ((HttpBasicAuth) auth).setPassword(password);
            }
        }
    }

    public JSON getJSON() {
        return json;
    }

    /**
     * An ISO date-time (with offset; without one it is taken as UTC when the format is lenient)
     * or an ISO date.
     */
    public Date parseDateOrDatetime(String str) {
        if (str == null) {
            return null;
        }
        // Text of up to ten characters is read as a plain date: "2021-03-04" becomes midnight UTC
        // of that day.
        if (str.length() <= 10) {
            return Date.from(LocalDate.parse(str).atStartOfDay(ZoneOffset.UTC).toInstant());
        }
        // With no trailing Z and no offset such as +05:30, lenient mode appends Z, so
        // "2021-03-04T05:06:07" is read as UTC; in strict mode such text goes to
        // OffsetDateTime.parse unchanged.
        if (lenientDatetimeFormat && !str.endsWith("Z") && !str.matches(".*[+-]\\d\\d:?\\d\\d$")) {
            str = str + "Z";
        }
        return Date.from(OffsetDateTime.parse(str).toInstant());
    }

    /**
     * Sends a request to basePath + path and reads the answer into returnType (null: no answer
     * is read).
     */
    public <T> T invoke(String method, String path, List<Pair> queryParams, Object body, Type returnType) throws ApiException {
        HttpResponse<byte[]> response = send(method, path, queryParams, body);

        // An empty body yields null even when a return type was given, so callers must allow null
        // results, for example for a 204 answer.
        return returnType == null || response.body().length == 0 ? null : json.deserialize(new String(response.body(), StandardCharsets.UTF_8), returnType);
    }

    /**
     * Sends a request and writes the answer's body to the target file.
     */
    public void download(String method, String path, List<Pair> queryParams, Object body, File target) throws ApiException {
        try {
            // The whole body is held in memory before it is written, and Files.write replaces any
            // existing file at the target.
            Files.write(target.toPath(), send(method, path, queryParams, body).body());
        } catch (IOException e) {
            throw new ApiException("Failed to write " + target, e);
        }
    }

    private HttpResponse<byte[]> send(String method, String path, List<Pair> queryParams, Object body) throws ApiException {
        // Copied so that parameters the authentication adds never reach the caller's list;
        // queryParams must not be null.
        List<Pair>          query   = new ArrayList<>(queryParams);
        Map<String, String> headers = new HashMap<>();
        Authentication      auth    = authName == null ? null : authentications.get(authName);

        if (auth != null) {
            auth.applyToParams(query, headers);
        }

        StringBuilder url = new StringBuilder(basePath).append(path);
        char          sep = '?';

        // Pairs with a null value are left out, and sep switches from ? to & after the first pair
        // written: [(a,1),(b,null),(c,x y)] gives ?a=1&c=x+y, because URLEncoder writes a space as
        // +.
        for (Pair pair : query) {
            if (pair.getValue() != null) {
                url.append(sep).append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
                sep = '&';
            }
        }

        // normalize() resolves dot segments, which is how ExportApi's /../admin/export lands
        // beside the v2 path; the JSON Accept and Content-Type headers go on every request,
        // including those without a body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()).normalize())
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json.serialize(body)))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");

        // Authentication headers are added after the defaults.
        headers.forEach(request::header);

        try {
            HttpResponse<byte[]> response = httpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());

            // Integer division accepts any 2xx status: 204 / 100 is 2, while 404 gives 4 and
            // throws with the status and body kept in the exception.
            if (response.statusCode() / 100 != 2) {
                String responseBody = new String(response.body(), StandardCharsets.UTF_8);

                throw new ApiException(response.statusCode(), method + " " + url + " failed with status " + response.statusCode() + ": " + responseBody, responseBody);
            }
            return response;
        } catch (IOException e) {
            // Transport failures carry code 0, which tells them apart from HTTP errors.
            throw new ApiException(method + " " + url + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new ApiException(method + " " + url + " interrupted", e);
        }
    }

    /**
     * Builds a new HttpClient on each send, so a change to verifyingSsl applies from the next
     * request.
     */
    private HttpClient httpClient() throws ApiException {
        if (verifyingSsl) {
            return HttpClient.newHttpClient();
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return HttpClient.newBuilder().sslContext(sslContext).build();
        } catch (Exception e) {
            throw new ApiException("Failed to set up SSL", e);
        }
    }
}
