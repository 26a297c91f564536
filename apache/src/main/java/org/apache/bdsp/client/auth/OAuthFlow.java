/*
 * Enumerates four OAuth flow kinds, with constant names kept in lower case.
 */
package org.apache.bdsp.client.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
