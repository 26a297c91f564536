package org.apache.atlas.tools.models;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts of a conversion by type: entities read (produced), converted (processed) and written
 * (committed, under "entity:type" as Atlas's export metrics name them).
 */
public class JobSummary {
    private final Map<String, Integer> metrics = new TreeMap<>();

    public void incrementProduced(String type) {
        increment("produced:" + type);
    }

    public void incrementProcessed(String type) {
        increment("processed:" + type);
    }

    public void incrementCommitted(String type) {
        increment("entity:" + type);
    }

    public synchronized Map<String, Integer> getMetrics() {
        return new TreeMap<>(metrics);
    }

    private synchronized void increment(String key) {
        metrics.merge(key, 1, Integer::sum);
    }
}
