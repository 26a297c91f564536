/*
 * Runs incremental extraction by polling every configured queue of every account through a
 * QueueMsgHandler that shares this task's context. initialize must be called before execute: it
 * loads the account-to-queue map into the context and then initializes the handler. execute drains
 * the queues one after another, and leaves each queue once its idle or failed polls reach the
 * configured retry count.
 */
package org.apache.atlas.adls.extractors.incremental;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.adls.extractors.ExtractorTask;
import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSIncrementalExtractorTask implements ExtractorTask, Serializable {

    private static final long   serialVersionUID = 1L;
    private static final Logger LOG              = LoggerFactory.getLogger(ADLSIncrementalExtractorTask.class);

    private static final String TASK_NAME = "Azure Data Lake Storage Incremental Extractor";

    private final ADLSIncrementalExtractorContext incrementalExtractorContext;
    private final QueueMsgHandler queueMsgHandler;

    public ADLSIncrementalExtractorTask(Properties extractionConfiguration) throws AtlasBaseException {
        incrementalExtractorContext = new ADLSIncrementalExtractorContext(extractionConfiguration);
        // The handler gets this same context object, so the queue names and settings that
        // initialize loads into it later are visible to the handler.
        queueMsgHandler = new QueueMsgHandler(incrementalExtractorContext);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void initialize() throws AtlasBaseException {
        incrementalExtractorContext.initialize();
        queueMsgHandler.initialize();
    }

    @Override
    public void execute() {
        LOG.info("Starting incremental extraction for Azure Data Lake Storage.");
        Map<String, Set<String>> accountQueuesList = incrementalExtractorContext.getAccountAndQueueNames();

        for (Map.Entry<String, Set<String>> eachAccountQueueNames: accountQueuesList.entrySet()) {

            for (String eachQueue : eachAccountQueueNames.getValue()) {

                // The counter grows by 1 for an empty poll and by 2 for a failed one (once at the
                // top of the loop, once in the catch). It resets to 0 whenever a poll processes
                // messages, so a queue that keeps delivering is polled without end. With a limit
                // of 3, three empty polls stop the loop; a failure followed by an empty poll stops
                // it after two polls.
                int idleOrFailureAttempt = 0;

                // The limit is read and parsed from the properties again on every pass; a limit of
                // 0 or less means the queue is never polled.
                while (idleOrFailureAttempt < incrementalExtractorContext.getMaxRetryCount()) {
                    idleOrFailureAttempt++;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Performing attempt #{} to read messages from Data Lake Storage Queue.", idleOrFailureAttempt);
                    }

                    try {
                        int totalMessagesProcessed = queueMsgHandler.processQueueMessages(eachAccountQueueNames.getKey(), eachQueue);
                        if (totalMessagesProcessed > 0) {
                            idleOrFailureAttempt = 0;
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Total {} messages processed from queue {} for account {}", totalMessagesProcessed, eachQueue, eachAccountQueueNames);
                            }
                        } else {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("No message received from queue {} for account {}", eachQueue, eachAccountQueueNames);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from a poll is logged and counted rather than ending the
                        // task, so the remaining queues are still processed.
                        LOG.error("Exception occurred while processing queue messages from queue {} for account {}", eachQueue, eachAccountQueueNames, e);
                        idleOrFailureAttempt++;
                    }
                }
                // The logged count can exceed the limit: with a limit of 3, a failure at count 2
                // ends the loop at 4.
                LOG.info("Stopping the extraction after {} attempts.", idleOrFailureAttempt);

            }
        }
    }

    @Override
    public ADLSExtractorContext getExtractorContext() {
        return incrementalExtractorContext;
    }

    public QueueMsgHandler getQueueMsgHandler() {
        return queueMsgHandler;
    }
}
