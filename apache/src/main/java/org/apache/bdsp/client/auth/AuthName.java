/*
 * Lists three authentication schemes by name: HTTP basic, API key and OAuth.
 */
package org.apache.bdsp.client.auth;

public enum AuthName {
    HTTP_BASIC_AUTH,
    API_KEY_AUTH,
    OAUTH
}
