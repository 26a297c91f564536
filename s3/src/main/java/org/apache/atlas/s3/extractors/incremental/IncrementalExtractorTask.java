/*
 * Drains an SQS queue in rounds. Each round fetches a batch of messages, then processes and
 * deletes each message in turn. A counter of consecutive idle or failed rounds ends the run once
 * it reaches the context's retry limit, and it is reset whenever a non-empty batch has been fully
 * handled. initialize prepares the context first and the queue handler second.
 */
package org.apache.atlas.s3.extractors.incremental;

import java.util.List;
import java.util.Properties;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.extractors.AwsExceptionHandler;
import org.apache.atlas.s3.extractors.ExtractorContext;
import org.apache.atlas.s3.extractors.ExtractorTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sqs.model.Message;

public class IncrementalExtractorTask implements ExtractorTask {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(IncrementalExtractorTask.class);
    private static final String TASK_NAME = "Aws S3 Incremental Extractor";

    private final IncrementalExtractorContext s3IncrementalExtractorContext;
    private final SQSQueueMsgHandler sqsQueueMsgHandler;

    /**
     * Parameterized Constructor which initializes extractor context with extraction configuration.
     */
    public IncrementalExtractorTask(Properties extractionConfiguration) throws AtlasBaseException {
        s3IncrementalExtractorContext = new IncrementalExtractorContext(extractionConfiguration);
        sqsQueueMsgHandler = new SQSQueueMsgHandler(s3IncrementalExtractorContext);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void initialize() throws AtlasBaseException {
        s3IncrementalExtractorContext.initialize();
        sqsQueueMsgHandler.initialize();
    }

    /**
     * Main method which is responsible for performing all extraction tasks.
     */
    @Override
    public void execute() throws AtlasBaseException {
        LOG.info("Starting incremental extraction for S3.");

        // Counts consecutive rounds without progress. Example with a limit of 3: two empty rounds,
        // then a batch of two (counter back to 0), then three more empty rounds end the loop, six
        // rounds in all.
        int idleOrFailureAttempt = 0;

        // The limit is reread every round. A limit of zero or below skips the loop entirely, and
        // the final log then reports 0 attempts.
        while (idleOrFailureAttempt < s3IncrementalExtractorContext.getMaxRetryCount()) {
            idleOrFailureAttempt++;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Performing attempt #{} to read messages from SQS.", idleOrFailureAttempt);
            }

            try {
                List<Message> receivedMessages = sqsQueueMsgHandler.getQueueMessages();

                if (receivedMessages.size() > 0) {
                    for (Message message : receivedMessages) {
                        sqsQueueMsgHandler.processQueueMessage(message);
                        // Deletion follows processing, so a message leaves the queue only after
                        // processQueueMessage has returned for it.
                        sqsQueueMsgHandler.deleteQueueMessage(message.receiptHandle());
                    }

                    // Only reset retries if we able to read and process messages successfully.
                    idleOrFailureAttempt = 0;
                } else {
                    LOG.info("No messages received from the queue.");
                }
            } catch (SdkException e) {
                // An expired token rebuilds the queue client and still counts as a used attempt.
                // Other retryable SDK errors are swallowed and count the same way, while a
                // non-retryable one ends the extraction with an AtlasBaseException.
                if (AwsExceptionHandler.isAwsS3ExpiredTokenException(e)) {
                    sqsQueueMsgHandler.reinitializeAwsQueueClient();
                } else if (!e.retryable()) {
                    LOG.warn("Exception occurred: " + e.getMessage());
                    throw new AtlasBaseException(e.getMessage(), e);
                }
            }
        }

        LOG.info(
                "Stopping the extraction after receiving no messages in {} attempts.",
                idleOrFailureAttempt
        );
    }

    @Override
    public ExtractorContext getExtractorContext() {
        return s3IncrementalExtractorContext;
    }

    public SQSQueueMsgHandler getSQSQueueMsgHandler() {
        return sqsQueueMsgHandler;
    }
}
