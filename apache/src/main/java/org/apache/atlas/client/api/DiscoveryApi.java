/*
 * Maps each search kind to its path under the client's base. The GET methods hand search a path
 * and alternating parameter names and values, and search turns them into query pairs before one
 * invoke on the shared ApiClient. facetedSearch differs, POSTing a SearchParameters body to the
 * basic search path. Each method returns the reply mapped to AtlasSearchResult and lets
 * ApiException through.
 */
package org.apache.atlas.client.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.bdsp.client.ApiClient;
import org.apache.bdsp.client.ApiException;
import org.apache.bdsp.client.Pair;

/**
 * Atlas's search REST API (api/atlas/v2/search).
 */
public class DiscoveryApi {
    private final ApiClient apiClient;

    public DiscoveryApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public AtlasSearchResult searchByAttribute(String typeName, String attrName, String attrValuePrefix, Integer limit, Integer offset) throws ApiException {
        return search("/search/attribute", "typeName", typeName, "attrName", attrName, "attrValuePrefix", attrValuePrefix, "limit", limit, "offset", offset);
    }

    public AtlasSearchResult basicSearch(String typeName, String classification, String query, Boolean excludeDeletedEntities, Integer limit, Integer offset) throws ApiException {
        return search("/search/basic", "typeName", typeName, "classification", classification, "query", query,
                      "excludeDeletedEntities", excludeDeletedEntities, "limit", limit, "offset", offset);
    }

    public AtlasSearchResult facetedSearch(SearchParameters searchParameters) throws ApiException {
        // Same path as basicSearch; the POST method and the JSON body are what set it apart, and
        // no query parameters are sent.
        return apiClient.invoke("POST", "/search/basic", new ArrayList<>(), searchParameters, AtlasSearchResult.class);
    }

    public AtlasSearchResult dslSearch(String typeName, String classification, String query, Integer limit, Integer offset) throws ApiException {
        // The DSL text goes as the query parameter, such as "hdfs_path_v2 where __state =
        // 'ACTIVE'" in the example.
        return search("/search/dsl", "typeName", typeName, "classification", classification, "query", query, "limit", limit, "offset", offset);
    }

    public AtlasSearchResult fullTextSearch(String query, Boolean excludeDeletedEntities, Integer limit, Integer offset) throws ApiException {
        return search("/search/fulltext", "query", query, "excludeDeletedEntities", excludeDeletedEntities, "limit", limit, "offset", offset);
    }

    public AtlasSearchResult relationshipSearch(String guid, String relation, String sortBy, String sortOrder, Boolean excludeDeletedEntities, Integer limit, Integer offset) throws ApiException {
        return search("/search/relationship", "guid", guid, "relation", relation, "sortBy", sortBy, "sortOrder", sortOrder,
                      "excludeDeletedEntities", excludeDeletedEntities, "limit", limit, "offset", offset);
    }

    /** A GET with the given name and value pairs as query parameters; null values are left out. */
    private AtlasSearchResult search(String path, Object... namesAndValues) throws ApiException {
        // namesAndValues must alternate name and value, with names at even positions. For example
        // ("/search/dsl", "typeName", null, "query", "x", "limit", 100, "offset", 0) yields
        // query=x, limit=100, offset=0; String.valueOf turns the Integer and Boolean values into
        // their text.
        List<Pair> query = new ArrayList<>();

        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                query.add(new Pair((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1])));
            }
        }
        // These GETs send no body; the client maps the reply to AtlasSearchResult.
        return apiClient.invoke("GET", path, query, null, AtlasSearchResult.class);
    }
}
