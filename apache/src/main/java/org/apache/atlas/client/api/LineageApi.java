/*
 * Fetches lineage for one entity guid. The direction, depth and deleted-relationship flag go out
 * as query parameters, and ApiClient.invoke reads the JSON answer into AtlasLineageInfo.
 */
package org.apache.atlas.client.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.bdsp.client.ApiClient;
import org.apache.bdsp.client.ApiException;
import org.apache.bdsp.client.Pair;

/**
 * Atlas's lineage REST API (api/atlas/v2/lineage).
 */
public class LineageApi {
    private final ApiClient apiClient;

    public LineageApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public AtlasLineageInfo getLineageInfo(String guid, AtlasLineageInfo.LineageDirection direction, Integer depth, Boolean ignoreDeletedRelationships) throws ApiException {
        List<Pair> query = new ArrayList<>();

        // String.valueOf turns a null argument into the text "null", so a null here is still sent
        // as a value and is not dropped by send's skip of null values.
        query.add(new Pair("direction", String.valueOf(direction)));
        query.add(new Pair("depth", String.valueOf(depth)));
        query.add(new Pair("ignoreDeletedRelationships", String.valueOf(ignoreDeletedRelationships)));
        return apiClient.invoke("GET", "/lineage/" + guid, query, null, AtlasLineageInfo.class);
    }
}
