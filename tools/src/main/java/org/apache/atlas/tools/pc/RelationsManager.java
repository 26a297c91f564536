/*
 * Runs the relation workers with one worker, under the prefix "nav2atlas-relations" and the batch
 * size from PropertiesUtils. The builder gives that worker a consumer that fills the shared
 * RelationsRepository.
 */
package org.apache.atlas.tools.pc;

import org.apache.atlas.pc.WorkItemManager;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes relations with a single worker.
 */
public class RelationsManager extends WorkItemManager {
    private static final Logger LOG = LoggerFactory.getLogger(RelationsManager.class);

    private RelationsManager(RelationsWorkItemBuilder builder, String namePrefix, int batchSize, int numWorkers) {
        super(builder, namePrefix, batchSize, numWorkers, true);
    }

    public RelationsManager(RelationsRepository relationsRepository) {
        // With one worker, every repository add and counter update comes from a single thread.
        this(new RelationsWorkItemBuilder(relationsRepository, PropertiesUtils.getBatchSize()),
                "nav2atlas-relations", PropertiesUtils.getBatchSize(), 1);

        LOG.info(String.format("RelationsManager: batchSize: %,d: numWorkers: %s", PropertiesUtils.getBatchSize(), 1));
    }
}
