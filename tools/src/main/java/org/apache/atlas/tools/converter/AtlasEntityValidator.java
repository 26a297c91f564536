/*
 * Checks an incoming MultiNodeContainer against the default-valued template that AtlasTypeFactory
 * builds for a named Atlas type. Every top-level key of the template must be present and non-null
 * in the incoming entity. Where the template value is a Map, the incoming value must also be a Map
 * that holds each of its keys; this check goes one level deep and ignores the inner values. A null
 * entity or an unresolvable type gives false, and checking continues past the first failure so
 * that every missing key is logged.
 */
package org.apache.atlas.tools.converter;

import java.util.Map;

import org.apache.atlas.tools.models.MultiNodeContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasEntityValidator {
    private static final Logger LOG = LoggerFactory.getLogger(AtlasEntityValidator.class);

    private AtlasTypeFactory atlasTypeFactory;

    public AtlasEntityValidator(AtlasTypeFactory atlasTypeFactory) {
        this.atlasTypeFactory = atlasTypeFactory;
    }

    /**
     * Only the incoming values are tested, never the template's, so a template {name, attributes:
     * {owner}} with incoming {name: "t", attributes: {}} fails on owner alone.
     */
    public boolean isValid(String atlasType, MultiNodeContainer incomingEntity) {
        if (incomingEntity == null) {
            LOG.error("Entity was NULL!");
            return false;
        }

        boolean ret = true;
        // The factory returns null for an unknown type
        MultiNodeContainer referenceEntity = atlasTypeFactory.create(atlasType);
        if (referenceEntity == null) {
            return false;
        }
        // Any failed key makes the entity invalid
        for (String key : referenceEntity.get().keySet()) {
            if(!incomingEntity.get().containsKey(key)) {
                LOG.error(String.format("Entity: %s", key));
                ret = false;
                continue;
            }

            if (referenceEntity.get(key) instanceof Map) {
                Map mapReference = (Map) referenceEntity.get(key);
                Object mapIncoming = incomingEntity.get(key);
                if(mapIncoming == null || !(mapIncoming instanceof Map)) {
                    LOG.error(String.format("Entity: %s", key));
                    ret = false;
                    continue;
                }

                // Using &= keeps any earlier failure while still running the nested check and its
                // logging.
                ret &= validateMapAttribute(mapReference, (Map) mapIncoming);
            } else {
                if (incomingEntity.get(key) == null) {
                    LOG.error(String.format("Entity: %s", key));
                    ret = false;
                }
            }
        }

        return ret;
    }

    private boolean validateMapAttribute(Map mapReference, Map mapIncoming) {
        boolean ret = true;
        for (Object rawKey : mapReference.keySet()) {
            String key2 = (String) rawKey;
            if (!mapIncoming.containsKey(key2)) {
                LOG.error(String.format("Entity: %s", key2));
                ret = false;
            }
        }
        return ret;
    }
}
