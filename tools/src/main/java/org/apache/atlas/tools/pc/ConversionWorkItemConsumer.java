/*
 * Worker that takes Entity items from its queue, converts each one with EntityConverter, and
 * passes the resulting Atlas entities on through addResult. Empty entities, types without a
 * converter, and FILE or DIRECTORY elements that are not in lineage (unless all are included) are
 * skipped. Every item counts toward progress, which doCommit logs about once per batchSize items.
 * Each entity's map is cleared after processing to release its data.
 */
package org.apache.atlas.tools.pc;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.pc.WorkItemConsumer;
import org.apache.atlas.tools.converter.ConversionException;
import org.apache.atlas.tools.converter.ConversionMethods;
import org.apache.atlas.tools.converter.EntityConverter;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.type.AtlasType;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionWorkItemConsumer extends WorkItemConsumer<Entity> {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionWorkItemConsumer.class);
    private static final String ELEMENT_TYPE_FILE = "FILE";
    private static final String ELEMENT_TYPE_DIRECTORY = "DIRECTORY";

    private final RelationsRepository relationshipRepository;
    private final EntityConverter converter;
    private int currentBatch;
    private final int batchSize;

    /**
     * Per-instance total of items taken, including skipped ones.
     */
    private AtomicLong currentIndex = new AtomicLong();
    /**
     * Type of the last entity that had a converter; used by shouldIncludeFsElement and in the
     * progress log.
     */
    private String currentEntityType;

    private boolean INCLUDE_ALL_FS_ELEMENT;

    public ConversionWorkItemConsumer(RelationsRepository relationshipRepository, EntityConverter converter,
                                      BlockingQueue<Entity> queue,
                                      boolean includeAllFsElement, int batchSize) {
        super(queue);
        this.relationshipRepository = relationshipRepository;
        this.converter = converter;
        this.batchSize = batchSize;
        this.INCLUDE_ALL_FS_ELEMENT = includeAllFsElement;

        this.currentBatch = 0;
    }

    @Override
    protected void doCommit() {
        // Only logs; with batchSize 1000 it logs at the first commit once 1000 items have been
        // counted, then starts over.
        if (currentBatch >= batchSize) {
            LOG.info(String.format("Processed: %s: Total: %,d", currentEntityType, currentIndex.get()));
            currentBatch = 0;
        }
    }

    @Override
    protected void processItem(Entity entity) {
        List<AtlasEntity.AtlasEntityWithExtInfo> list;

        try {
            // Both counters go up before any check, so skipped items still count toward progress.
            currentIndex.incrementAndGet();
            currentBatch++;

            if (MapUtils.isEmpty(entity.get())) {
                LOG.info("Skipped: Empty entity");
                return;
            }

            if (!converter.hasConverter(entity)) {
                // Returns without commit, so progress logging waits for a later commit.
                return;
            }

            currentEntityType = entity.getType();
            if (!shouldIncludeFsElement(entity)) {
                // Excluded file-system elements still commit, so they show up in the progress log.
                commit();
                return;
            }

            list = converter.convert(entity);
            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            commit();
            for (AtlasEntity.AtlasEntityWithExtInfo info : list) {
                converter.isValid(info);
                addResult(info);
            }
        } catch (ConversionException ex) {
            // Results are not added for a failed conversion; the entity is logged before the
            // finally clears its map.
            LOG.error(String.format("Error converting: %s", AtlasType.toJson(entity)), ex);
        } finally {
            // Runs on every path, including the early returns, so the entity is left empty and
            // cannot be used again.
            entity.get().clear();
            entity.set(null);
        }
    }

    private boolean shouldIncludeFsElement(Entity e) {
        if (INCLUDE_ALL_FS_ELEMENT) {
            return true;
        }

        // Types other than FILE and DIRECTORY are always kept.
        if (!(currentEntityType.equals(ELEMENT_TYPE_FILE) || currentEntityType.equals(ELEMENT_TYPE_DIRECTORY))) {
            return true;
        }

        String identity = e.getIdentity();
        // The identity is passed through padLeft before the lookup; the element is kept only if
        // the repository reports it in lineage.
        return relationshipRepository.containsInLineage((String) ConversionMethods.padLeft(identity));
    }
}
