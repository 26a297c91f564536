/*
 * Sets up the worker pool that converts entities. It builds a ConversionWorkItemBuilder from the
 * repository, the converter and the settings in PropertiesUtils, and hands it to WorkItemManager
 * under the prefix "nav2atlas-entity". The batch size is read twice: once for each worker's
 * consumer and once for the manager.
 */
package org.apache.atlas.tools.pc;

import org.apache.atlas.pc.WorkItemBuilder;
import org.apache.atlas.pc.WorkItemManager;
import org.apache.atlas.tools.converter.EntityConverter;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionManager<Entity> extends WorkItemManager {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionManager.class);

    public ConversionManager(RelationsRepository relationsRepository, EntityConverter converter) {
        this(new ConversionWorkItemBuilder(relationsRepository, converter,
                        PropertiesUtils.getAllFSElement(), PropertiesUtils.getBatchSize()),
                PropertiesUtils.getBatchSize(),
                PropertiesUtils.getNumWorkers());
    }

    private ConversionManager(WorkItemBuilder builder, int batchSize, int numWorkers) {
        super(builder, "nav2atlas-entity", batchSize, numWorkers, true);

        // %,d groups digits, so a batch size of 10000 is logged as "10,000".
        LOG.info(String.format("ConversionManager: batchSize: %,d: numWorkers: %s", batchSize, numWorkers));
    }
}
