/*
 * Builds a fresh Atlas type registry holding the given type definitions, using the registry's
 * lock-update-release cycle. If adding the types throws, the error is logged with the definitions
 * as JSON, and a registry is still returned.
 */
package org.apache.atlas.tools.utils;

import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasTypeRegistryUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AtlasTypeRegistryUtils.class);

    public static AtlasTypeRegistry getAtlasTypeRegistry(AtlasTypesDef typesDef)
    {
        // A new registry is created on every call, so callers never share state through it.
        AtlasTypeRegistry ret = new AtlasTypeRegistry();
        AtlasTypeRegistry.AtlasTransientTypeRegistry ttr = null;
        boolean                                      commit = false;

        try {
            ttr = ret.lockTypeRegistryForUpdate();
            ttr.addTypes(typesDef);
            // Set only after addTypes returns, so the finally block commits only a complete update
            // and passes false on any exception.
            commit = true;
        } catch (Exception ex) {
            LOG.error("Error initializing atlas AtlasTypeRegistry! {}", AtlasType.toJson(typesDef), ex);;
        } finally {
            // ttr stays null if the lock call itself threw, and then there is nothing to release.
            if (ttr != null) {
                ret.releaseTypeRegistryForUpdate(ttr, commit);
            }
        }
        return ret;
    }
}
