/*
 * Checks a converted entity's relationship attributes for object ids whose guid is unknown, and
 * repairs them in place. A guid is known when it is a key of the entity's referred entities or the
 * session contains it. Unknown guids in list-valued attributes are removed from their list. An
 * unknown guid in a single map-valued attribute is replaced by a uniqueAttributes qualifiedName
 * derived from the referring entity. The entity is changed even when isValid returns false.
 */
package org.apache.atlas.tools.converter;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.Session;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceValidator {
    private static final Logger LOG = LoggerFactory.getLogger(ReferenceValidator.class);

    public static final String QUALIFIED_NAME = "qualifiedName";
    private Session session;

    public ReferenceValidator(Session session) {
        this.session = session;
    }

    public boolean isValid(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo) {
        if (entityWithExtInfo == null || entityWithExtInfo.getEntity() == null) {
            // A missing wrapper or entity has nothing to check and counts as valid.
            return true;
        }

        AtlasEntity entity = entityWithExtInfo.getEntity();

        return isValid(entity, entity.getTypeName(), entityWithExtInfo.getReferredEntities(), entity.getRelationshipAttributes());
    }

    private boolean isValid(AtlasEntity entity, String entityTypeName, Map internalReferences, Map externalReferences) {
        boolean ret = true;
        Iterator<Map.Entry<Object, Object>> iterator = externalReferences.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> entry = iterator.next();
            Object key = entry.getKey();
            Object value =  entry.getValue();

            // Values that are neither lists nor LinkedHashMaps, including other Map types, are not
            // inspected.
            if (value != null && value instanceof List) {
                List list = (List) value;
                // "&=" does not short-circuit, so every attribute is still checked and repaired
                // after one has failed.
                ret &= checkList(entity.getGuid(), entityTypeName, internalReferences, (String) key, list);
            } else if (value != null && value instanceof LinkedHashMap) {
                ret &= checkMap(entity, internalReferences, (String) key, (LinkedHashMap) value);
            }
        }
        // False when any relationship attribute held an invalid reference
        return ret;
    }

    private boolean checkMap(AtlasEntity entity, Map internalReferences, String key, LinkedHashMap objectId) {
        boolean ret = isValidObjectId(internalReferences, objectId);
        if (ret)
            return ret;

        // The guid key is dropped, so the reference map held in the attribute now carries only the
        // qualifiedName; the entity itself changes.
        objectId.remove(Constants.ATTRIBUTE_NAME_GUID);
        objectId.put("uniqueAttributes", Collections.singletonMap(QUALIFIED_NAME, getQualifiedNameForNonExistentEntity(entity)));
        LOG.warn("Entity: {} - {}: Invalid reference found. Updated with: Attribute: {}: Reference: {}", entity.getGuid(), entity.getTypeName(), key, objectId);
        return ret;
    }

    private String getQualifiedNameForNonExistentEntity(AtlasEntity entity) {
        String qn;
        if (entity.getAttribute(QUALIFIED_NAME) != null) {
            qn = (String) entity.getAttribute(QUALIFIED_NAME);
            // Inserts the referring entity's guid before every "@": qualifiedName "db.t@c" with
            // guid "g1" becomes "db.t.g1@c". Without a qualifiedName the guid alone is used.
            qn = StringUtils.replace(qn, "@", String.format(".%s@", entity.getGuid()));
        } else {
            qn = entity.getGuid();
        }

        return qn;
    }

    private boolean checkList(String entityGuid, String entityTypeName, Map internalReferences, String key, List list) {
        Boolean ret = true;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof LinkedHashMap) {
                if (!isValidObjectId(internalReferences, (LinkedHashMap) item)) {
                    ret = false;
                    LOG.warn("Entity: {} - {}: Invalid reference found. Removing: Attribute: {}: Reference: {}", entityGuid, entityTypeName, key, list.get(i));
                    // Removing an item shifts later items left, so i steps back to recheck the
                    // item that moved into this slot.
                    list.remove(i);
                    i--;
                }
            }
        }
        return ret;
    }

    private boolean isValidObjectId(Map internalReferences, LinkedHashMap objectId) {
        // Object ids without a guid key are not checked and count as valid.
        if (!objectId.containsKey(Constants.ATTRIBUTE_NAME_GUID)) {
            return true;
        }

        Object guid = objectId.get(Constants.ATTRIBUTE_NAME_GUID);
        if ((internalReferences != null && internalReferences.containsKey(guid)) || (session.containsGuid((String) guid))) {
            return true;
        }

        return false;
    }
}
