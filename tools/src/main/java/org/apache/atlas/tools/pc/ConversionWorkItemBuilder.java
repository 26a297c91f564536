/*
 * Factory that WorkItemManager calls once per worker. Each build() call returns a new consumer on
 * the queue it is given, while all consumers share the same repository, converter, file-system
 * flag and batch size.
 */
package org.apache.atlas.tools.pc;

import java.util.concurrent.BlockingQueue;

import org.apache.atlas.pc.WorkItemBuilder;
import org.apache.atlas.tools.converter.EntityConverter;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.models.Entity;

public class ConversionWorkItemBuilder implements WorkItemBuilder<ConversionWorkItemConsumer, Entity> {
    private RelationsRepository relationsRepository;
    private final EntityConverter converter;
    private final int batchSize;
    private final boolean includeAllFsElement;

    public ConversionWorkItemBuilder(RelationsRepository relationsRepository, EntityConverter converter,
                                     boolean includeAllFsElement, int batchSize) {
        this.relationsRepository = relationsRepository;
        this.converter = converter;
        this.batchSize = batchSize;
        this.includeAllFsElement = includeAllFsElement;
    }

    @Override
    public ConversionWorkItemConsumer build(BlockingQueue<Entity> queue) {
        // The consumer takes the flag before the batch size, which is the reverse of the order in
        // this constructor.
        return new ConversionWorkItemConsumer(relationsRepository, converter, queue,
                includeAllFsElement, batchSize);
    }
}
