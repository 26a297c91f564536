package org.apache.bdsp.client.auth;

import java.util.List;
import java.util.Map;

import org.apache.bdsp.client.Pair;

/**
 * Implementations add their credentials by mutating the given query list and header map in place,
 * so callers must pass modifiable collections.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
