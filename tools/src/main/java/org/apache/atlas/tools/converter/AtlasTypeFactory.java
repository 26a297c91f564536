/*
 * Builds fresh template entities, filled with each Atlas type's default attribute values, from an
 * AtlasTypeRegistry. The first request for a type name on a thread serialises the type's default
 * value to JSON and caches that string. Every call then parses a new MultiNodeContainer from the
 * cached string, so callers may change the result without touching the cache. Each copy gets an
 * empty relationshipAttributes map. Names the registry cannot resolve are logged and return null;
 * they are not cached, so each later call looks them up again.
 */
package org.apache.atlas.tools.converter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasTypeFactory {
    private static final Logger LOG = LoggerFactory.getLogger(AtlasTypeFactory.class);

    private static final String ATLAS_TYPE_FS_PERMISSIONS = "fs_permissions";

    public static final String ATTR_RELATIONSHIP_ATTRIBUTES = "relationshipAttributes";

    private AtlasTypeRegistry atlasTypeRegistry;
    /**
     * The map is static and never evicted, so all factory instances on one thread share its
     * entries, even instances built with different registries.
     */
    private static final ThreadLocal<Map<String, String>> defaultEntityTypeJsonMap = ThreadLocal.withInitial(() -> new LinkedHashMap<>());

    public AtlasTypeFactory(AtlasTypeRegistry atlasTypeRegistry) {
        this.atlasTypeRegistry = atlasTypeRegistry;
    }

    public MultiNodeContainer create(String atlasEntityTypeName) {
        if (!defaultEntityTypeJsonMap.get().containsKey(atlasEntityTypeName)) {
            AtlasType atlasType = getAtlasTypeWithValidation(atlasEntityTypeName);
            if (atlasType == null) {
                return null;
            }

            defaultEntityTypeJsonMap.get().put(atlasEntityTypeName, AtlasType.toJson(atlasType.createDefaultValue()));
        }

        MultiNodeContainer mnc = AtlasType.fromJson(defaultEntityTypeJsonMap.get().get(atlasEntityTypeName), MultiNodeContainer.class);
        mnc.setValue(ATTR_RELATIONSHIP_ATTRIBUTES, new LinkedHashMap<>());
        return mnc;
    }

    private AtlasType getAtlasTypeWithValidation(String atlasEntityTypeName) {
        AtlasType atlasType = null;
        try {
            atlasType = getAtlasType(atlasEntityTypeName);
        } catch (AtlasBaseException e) {
            LOG.error(String.format("Error creating: %s. This type will be ignored.", atlasEntityTypeName));
        }
        return atlasType;
    }

    public MultiNodeContainer createFsPermissions() {
        return create(ATLAS_TYPE_FS_PERMISSIONS);
    }

    private AtlasType getAtlasType(String atlasEntityTypeName) throws AtlasBaseException {
        return atlasTypeRegistry.getType(atlasEntityTypeName);
    }
}
