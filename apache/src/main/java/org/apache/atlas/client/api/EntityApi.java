/*
 * Builds Atlas entity REST calls on one shared ApiClient. Each getter starts its query from flags,
 * adds its own guid or attribute pairs and invokes a GET; the purge sends a PUT with the guid set
 * as body. Readers return the client's mapping of the reply into the Atlas instance model.
 */
package org.apache.atlas.client.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.bdsp.client.ApiClient;
import org.apache.bdsp.client.ApiException;
import org.apache.bdsp.client.Pair;

/**
 * Atlas's entity REST API (api/atlas/v2/entity) and its admin purge.
 */
public class EntityApi {
    private final ApiClient apiClient;

    public EntityApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public AtlasEntity.AtlasEntityWithExtInfo getEntityByGuid(String guid, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws ApiException {
        // The guid is part of the path; only the three flags are query parameters.
        return apiClient.invoke("GET", "/entity/guid/" + guid, flags(minExtInfo, ignoreRelationships, ignoreProcessRelationships), null, AtlasEntity.AtlasEntityWithExtInfo.class);
    }

    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByGuids(List<String> guids, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws ApiException {
        List<Pair> query = flags(minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        for (String guid : guids) {
            // Each guid becomes a separate repeated guid parameter, in list order; an empty list
            // sends only the flags.
            query.add(new Pair("guid", guid));
        }
        return apiClient.invoke("GET", "/entity/bulk", query, null, AtlasEntity.AtlasEntitiesWithExtInfo.class);
    }

    public AtlasEntity.AtlasEntityWithExtInfo getEntityByAttribute(String typeName, Map<String, String> uniqAttributes, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws ApiException {
        List<Pair> query = flags(minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        // Each unique attribute becomes an attr:name pair, so qualifiedName=x gives
        // attr:qualifiedName=x.
        uniqAttributes.forEach((name, value) -> query.add(new Pair("attr:" + name, value)));
        return apiClient.invoke("GET", "/entity/uniqueAttribute/type/" + typeName, query, null, AtlasEntity.AtlasEntityWithExtInfo.class);
    }

    public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesByAttribute(String typeName, List<Map<String, String>> uniqAttributesList, Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) throws ApiException {
        List<Pair> query = flags(minExtInfo, ignoreRelationships, ignoreProcessRelationships);

        for (int i = 0; i < uniqAttributesList.size(); i++) {
            // The index in the prefix keeps attribute sets apart: two maps with qualifiedName a
            // and b give attr_0:qualifiedName=a and attr_1:qualifiedName=b.
            String prefix = "attr_" + i + ":";

            uniqAttributesList.get(i).forEach((name, value) -> query.add(new Pair(prefix + name, value)));
        }
        return apiClient.invoke("GET", "/entity/bulk/uniqueAttribute/type/" + typeName, query, null, AtlasEntity.AtlasEntitiesWithExtInfo.class);
    }

    /** Atlas's admin purge (api/atlas/admin/purge) of entities in DELETED state. */
    public EntityMutationResponse purgeEntitiesByGuids(Set<String> guids) throws ApiException {
        // Unlike the other paths here, this one starts with "..", which steps one segment above
        // the base the entity paths share; the guids go as the PUT body, not as query parameters.
        return apiClient.invoke("PUT", "/../admin/purge/", new ArrayList<>(), guids, EntityMutationResponse.class);
    }

    private static List<Pair> flags(Boolean minExtInfo, Boolean ignoreRelationships, Boolean ignoreProcessRelationships) {
        List<Pair> ret = new ArrayList<>();

        // All three flags are always sent, and String.valueOf gives "null" for a null Boolean, so
        // unlike DiscoveryApi's search a null value is not left out.
        ret.add(new Pair("minExtInfo", String.valueOf(minExtInfo)));
        ret.add(new Pair("ignoreRelationships", String.valueOf(ignoreRelationships)));
        ret.add(new Pair("ignoreProcessRelationships", String.valueOf(ignoreProcessRelationships)));
        return ret;
    }
}
