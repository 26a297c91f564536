/*
 * Holds a single process-wide, eagerly created map from container keys to container entities.
 */
package org.apache.atlas.adls.extractors.incremental;

import java.util.HashMap;
import java.util.Map;

import org.apache.atlas.adls.bridge.models.AtlasADLSContainerEntity;

public class AtlasADLSContainerCache {
    private final Map<String, AtlasADLSContainerEntity> containerEntityMap;
    private static final AtlasADLSContainerCache INSTANCE = new AtlasADLSContainerCache();

    private AtlasADLSContainerCache(){
        containerEntityMap = new HashMap<String, AtlasADLSContainerEntity>();
    }

    /**
     * Returns the live map itself, so entries that callers put or remove are seen by every other
     * user of getInstance.
     */
    public Map<String, AtlasADLSContainerEntity> getAtlasADLSContainerCache()
    {
        return containerEntityMap;
    }

    public static AtlasADLSContainerCache getInstance()
    {
        return INSTANCE;
    }
}
