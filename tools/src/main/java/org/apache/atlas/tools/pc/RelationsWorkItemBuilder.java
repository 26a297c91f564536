/*
 * Factory that WorkItemManager calls for each relations worker. Each call returns a consumer on
 * the given queue, bound to the shared repository and the batch size.
 */
package org.apache.atlas.tools.pc;

import java.util.concurrent.BlockingQueue;

import org.apache.atlas.pc.WorkItemBuilder;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.models.Relation;

public class RelationsWorkItemBuilder implements WorkItemBuilder<RelationsWorkItemConsumer, Relation> {
    private RelationsRepository relationsRepository;
    private final int batchSize;

    public RelationsWorkItemBuilder(RelationsRepository relationsRepository, int batchSize) {
        this.relationsRepository = relationsRepository;
        this.batchSize = batchSize;
    }

    @Override
    public RelationsWorkItemConsumer build(BlockingQueue<Relation> queue) {
        return new RelationsWorkItemConsumer(relationsRepository, queue, batchSize);
    }
}
