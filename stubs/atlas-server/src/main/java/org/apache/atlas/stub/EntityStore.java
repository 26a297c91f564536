package org.apache.atlas.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.notification.HookNotification;

/**
 * Part of the Atlas server stand-in (stubs/): the in-memory entity store that hook notifications
 * are applied to. Entities are kept as they come, with no type system; an entity is known by its
 * guid and by its type and qualifiedName.
 */
public class EntityStore {
    static final String QUALIFIED_NAME = "qualifiedName";

    private final Map<String, AtlasEntity> byGuid  = new LinkedHashMap<>();
    private final Map<String, String>      byQName = new HashMap<>();

    public synchronized void apply(HookNotification notification) {
        switch (notification.getType()) {
            case ENTITY_CREATE_V2:
                upsert(((HookNotification.EntityCreateRequestV2) notification).getEntities());
                break;
            case ENTITY_FULL_UPDATE_V2:
                upsert(((HookNotification.EntityUpdateRequestV2) notification).getEntities());
                break;
            case ENTITY_PARTIAL_UPDATE_V2: {
                HookNotification.EntityPartialUpdateRequestV2 request = (HookNotification.EntityPartialUpdateRequestV2) notification;
                AtlasEntity stored = find(request.getEntityId());

                if (stored != null && request.getEntity() != null) {
                    AtlasEntity update = request.getEntity().getEntity();
                    Map<String, String> guids = new HashMap<>();

                    if (update.getAttributes() != null) {
                        // a new qualifiedName (a rename) moves the entity in the index
                        byQName.remove(key(stored.getTypeName(), stored.getAttribute(QUALIFIED_NAME)));
                        update.getAttributes().forEach((name, value) -> stored.setAttribute(name, resolve(value, guids)));
                        byQName.put(key(stored.getTypeName(), stored.getAttribute(QUALIFIED_NAME)), stored.getGuid());
                    }
                    stored.setUpdateTime(new java.util.Date());
                }
                break;
            }
            case ENTITY_DELETE_V2:
                for (AtlasObjectId objectId : ((HookNotification.EntityDeleteRequestV2) notification).getEntities()) {
                    AtlasEntity stored = find(objectId);

                    if (stored != null) {
                        stored.setStatus(AtlasEntity.Status.DELETED);
                        stored.setUpdateTime(new java.util.Date());
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported notification type " + notification.getType());
        }
    }

    public synchronized AtlasEntity getByGuid(String guid) {
        return byGuid.get(guid);
    }

    public synchronized AtlasEntity getByUniqueAttribute(String typeName, Object qualifiedName) {
        String guid = byQName.get(key(typeName, qualifiedName));

        return guid == null ? null : byGuid.get(guid);
    }

    public synchronized List<AtlasEntity> all() {
        return new ArrayList<>(byGuid.values());
    }

    public synchronized void remove(String guid) {
        AtlasEntity removed = byGuid.remove(guid);

        if (removed != null) {
            byQName.remove(key(removed.getTypeName(), removed.getAttribute(QUALIFIED_NAME)));
        }
    }

    private void upsert(AtlasEntitiesWithExtInfo entities) {
        if (entities == null) {
            return;
        }

        List<AtlasEntity> incoming = new ArrayList<>();

        if (entities.getReferredEntities() != null) {
            incoming.addAll(entities.getReferredEntities().values());
        }
        if (entities.getEntities() != null) {
            incoming.addAll(entities.getEntities());
        }

        // guids the message gave (often negative, temporary ones) to the stored entities' guids
        Map<String, String> guids = new HashMap<>();
        List<AtlasEntity> stored = new ArrayList<>();

        for (AtlasEntity entity : incoming) {
            AtlasEntity target = getByUniqueAttribute(entity.getTypeName(), entity.getAttribute(QUALIFIED_NAME));

            if (target == null) {
                target = new AtlasEntity(entity.getTypeName());
                target.setGuid(UUID.randomUUID().toString());
                target.setAttributes(new LinkedHashMap<>());
                target.setCreatedBy(entity.getCreatedBy());
                target.setCreateTime(new java.util.Date());
                target.setVersion(0L);
                byGuid.put(target.getGuid(), target);
                byQName.put(key(entity.getTypeName(), entity.getAttribute(QUALIFIED_NAME)), target.getGuid());
            }
            if (entity.getGuid() != null) {
                guids.put(entity.getGuid(), target.getGuid());
            }
            if (entity.getAttributes() != null) {
                target.getAttributes().putAll(entity.getAttributes());
            }
            if (entity.getRelationshipAttributes() != null) {
                if (target.getRelationshipAttributes() == null) {
                    target.setRelationshipAttributes(new LinkedHashMap<>());
                }
                target.getRelationshipAttributes().putAll(entity.getRelationshipAttributes());
            }
            target.setStatus(AtlasEntity.Status.ACTIVE);
            target.setUpdateTime(new java.util.Date());
            target.setVersion(target.getVersion() + 1);
            stored.add(target);
        }

        // references are resolved once every entity of the message has its guid
        for (AtlasEntity entity : stored) {
            entity.getAttributes().replaceAll((name, value) -> resolve(value, guids));

            if (entity.getRelationshipAttributes() != null) {
                entity.getRelationshipAttributes().replaceAll((name, value) -> resolve(value, guids));
            }
        }
    }

    /**
     * An object id (a map with typeName and guid or uniqueAttributes, as JSON gives it) gets the
     * stored entity's guid; lists are resolved element by element; other values stay.
     */
    @SuppressWarnings("unchecked")
    private Object resolve(Object value, Map<String, String> guids) {
        if (value instanceof AtlasObjectId) {
            AtlasObjectId objectId = (AtlasObjectId) value;
            AtlasEntity   target   = find(objectId, guids);

            if (target != null) {
                objectId.setGuid(target.getGuid());
            }
        } else if (value instanceof Map && ((Map<String, Object>) value).containsKey("typeName")) {
            Map<String, Object> objectId = (Map<String, Object>) value;
            Object              unique   = objectId.get("uniqueAttributes");
            AtlasObjectId       id       = new AtlasObjectId((String) objectId.get("guid"), (String) objectId.get("typeName"),
                                                              unique instanceof Map ? (Map<String, Object>) unique : null);
            AtlasEntity         target   = find(id, guids);

            if (target != null) {
                objectId.put("guid", target.getGuid());
            }
        } else if (value instanceof Collection) {
            List<Object> ret = new ArrayList<>();

            for (Object element : (Collection<Object>) value) {
                ret.add(resolve(element, guids));
            }
            return ret;
        }
        return value;
    }

    public synchronized AtlasEntity find(AtlasObjectId objectId) {
        return find(objectId, new HashMap<>());
    }

    private AtlasEntity find(AtlasObjectId objectId, Map<String, String> guids) {
        if (objectId == null) {
            return null;
        }

        String guid = objectId.getGuid();

        if (guid != null && guids.containsKey(guid)) {
            guid = guids.get(guid);
        }
        if (guid != null && byGuid.containsKey(guid)) {
            return byGuid.get(guid);
        }

        Map<String, Object> unique = objectId.getUniqueAttributes();

        return unique == null ? null : getByUniqueAttribute(objectId.getTypeName(), unique.get(QUALIFIED_NAME));
    }

    private static String key(String typeName, Object qualifiedName) {
        return typeName + '\u0000' + qualifiedName;
    }
}
