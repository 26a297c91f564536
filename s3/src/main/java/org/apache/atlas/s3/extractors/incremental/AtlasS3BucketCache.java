/*
 * Holds one process-wide map from string keys to bucket entities, created eagerly and reachable
 * only through getInstance. The getter returns the live map itself, so every caller reads and
 * changes the same entries.
 */
package org.apache.atlas.s3.extractors.incremental;

import java.util.HashMap;
import java.util.Map;

import org.apache.atlas.s3.bridge.models.AtlasAwsS3BucketEntity;

public class AtlasS3BucketCache {
    private final Map<String, AtlasAwsS3BucketEntity> atlasS3BucketCache = new HashMap<>();

    private static final AtlasS3BucketCache INSTANCE = new AtlasS3BucketCache();

    public Map<String, AtlasAwsS3BucketEntity> getAtlasS3BucketCache() {
        return this.atlasS3BucketCache;
    }

    public static AtlasS3BucketCache getInstance() {
        return INSTANCE;
    }

    private AtlasS3BucketCache() {}
}
