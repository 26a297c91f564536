/*
 * Registers converted Atlas entities with a UniqueAttributeManager, keyed by guid, type name,
 * qualifiedName, and a "qualifiedName:createTimeMillis" string. validate asks the same manager
 * about an entity's guid, type and qualifiedName, and close or clear drop the stored
 * type-qualified-name data.
 */
package org.apache.atlas.tools.converter;

import java.util.List;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.BackingStore.UniqueAttributeManager;
import org.apache.atlas.tools.models.Session;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueNameValidator {
    private static final Logger LOG = LoggerFactory.getLogger(UniqueNameValidator.class);
    private static final String ATTR_ATTRIBUTE_QUALIFIED_NAME = "qualifiedName";

    private final UniqueAttributeManager manager;

    public UniqueNameValidator(Session session) {
        manager = new UniqueAttributeManager(session);
    }

    public void register(List<AtlasEntity.AtlasEntityWithExtInfo> convertedEntities) {
        for (AtlasEntity.AtlasEntityWithExtInfo e : convertedEntities) {
            register(e);
        }
    }

    /**
     * Registers the main entity and then every referred entity, and a null or empty referred map
     * is skipped.
     */
    public void register(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo) {
        register(entityWithExtInfo.getEntity());

        if (MapUtils.isEmpty(entityWithExtInfo.getReferredEntities())) {
            return;
        }

        for (AtlasEntity e : entityWithExtInfo.getReferredEntities().values()) {
            register(e);
        }
    }

    public void register(AtlasEntity entity) {
        if (entity == null) {
            return;
        }

        manager.register(entity.getGuid(),
                entity.getTypeName(),
                getTypeQualifiedName(entity),
                getQualifiedNameCreatedTime(entity));
    }

    /**
     * Only the top-level entity is checked; its referred entities are not validated.
     */
    public boolean validate(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo) {
        AtlasEntity entity = entityWithExtInfo.getEntity();
        return manager.validate(entity.getGuid(),
                entity.getTypeName(),
                getTypeQualifiedName(entity));
    }

    public void close() {
        manager.clearTypeQualifiedName();
    }

    public String getQualifiedNameTimestamp(String guid) {
       return manager.getQualifiedNameTimestamp(guid);
    }

    /**
     * An entity without a qualifiedName attribute is registered and validated with an empty
     * string.
     */
    private String getTypeQualifiedName(AtlasEntity entity) {
        if (!entity.hasAttribute(ATTR_ATTRIBUTE_QUALIFIED_NAME)) {
            return "";
        }

        return (String) entity.getAttribute(ATTR_ATTRIBUTE_QUALIFIED_NAME);
    }

    /**
     * Example: qualifiedName "a.b" and a create time of 1000 ms give "a.b:1000". Entities without
     * qualifiedName yield an empty string.
     */
    private String getQualifiedNameCreatedTime(AtlasEntity entity) {
        if (!entity.hasAttribute(ATTR_ATTRIBUTE_QUALIFIED_NAME)) {
            return "";
        }

        return String.format("%s:%s",
                entity.getAttribute(ATTR_ATTRIBUTE_QUALIFIED_NAME), entity.getCreateTime().getTime());
    }

    public void clear() {
        manager.clearTypeQualifiedName();
    }
}
