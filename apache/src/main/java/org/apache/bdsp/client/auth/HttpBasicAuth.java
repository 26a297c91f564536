/*
 * Builds an HTTP basic Authorization header from a mutable username and password each time
 * ApiClient.send asks for one, leaving the query parameters untouched.
 */
package org.apache.bdsp.client.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.bdsp.client.Pair;

/**
 * HTTP basic authentication: an Authorization header from the username and password.
 */
public class HttpBasicAuth implements Authentication {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams) {
        // With neither credential set, no header is added and the request goes out without
        // authentication.
        if (username == null && password == null) {
            return;
        }
        // A missing part becomes empty: username u with no password encodes "u:" as dTo=, sent as
        // "Basic dTo=", and put replaces any Authorization header already in the map.
        String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);

        headerParams.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
