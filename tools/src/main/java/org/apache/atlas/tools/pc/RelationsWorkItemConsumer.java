/*
 * Takes Relation items from the queue, stores each one with a type in the shared repository, and
 * passes on its "identity" value as a result. currentIndex counts every item, including untyped
 * ones that are skipped.
 */
package org.apache.atlas.tools.pc;

import java.util.concurrent.BlockingQueue;

import org.apache.atlas.pc.WorkItemConsumer;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.models.Relation;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationsWorkItemConsumer extends WorkItemConsumer<Relation> {
    private static final Logger LOG = LoggerFactory.getLogger(RelationsWorkItemConsumer.class);

    private final RelationsRepository relationsRepository;
    private final int batchSize;
    private int currentIndex;

    public RelationsWorkItemConsumer(RelationsRepository relationsRepository, BlockingQueue<Relation> queue, int batchSize) {
        super(queue);
        this.relationsRepository = relationsRepository;
        this.batchSize = batchSize;
    }

    @Override
    protected void doCommit() {
        // Logs when the count is a multiple of batchSize, e.g. at 500 and 1000 for batchSize 500.
        // An untyped item at such a count skips commit, so that log line is missed. A batchSize of
        // zero makes % throw ArithmeticException.
        if (currentIndex % batchSize == 0) {
            LOG.info(String.format("Relations: Processed: %,d", currentIndex));
        }
    }

    @Override
    protected void processItem(Relation relation) {
        currentIndex++;

        if (StringUtils.isEmpty(relation.getType()))
            return;

        process(relation);
        commit();
    }

    private void process(Relation relation) {
        relationsRepository.add(relation);

        // Only relations that carry an "identity" key produce a result.
        if (relation.containsKey("identity")) {
            addResult(relation.get("identity"));
        }
    }
}
