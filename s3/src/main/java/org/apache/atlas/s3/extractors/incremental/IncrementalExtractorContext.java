/*
 * Extends the shared extraction context with settings for incremental extraction from an SQS
 * queue: messages per request, request wait time and a retry limit. Each getter reads its property
 * on every call and falls back to a default when the property is absent. Validation calls each
 * getter once and turns a NumberFormatException into an AtlasBaseException that names the
 * property. No range is checked, so zero or negative values pass.
 */
package org.apache.atlas.s3.extractors.incremental;

import java.io.Serializable;
import java.util.Properties;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.extractors.ExtractorContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncrementalExtractorContext extends ExtractorContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(IncrementalExtractorContext.class);

    private static final String AWS_S3_EXTRACTION_CONFIG_PREFIX           = "atlas.s3.extraction.";

    private static final String CONFIG_SQS_MAX_MESSAGES_PER_REQUEST       = AWS_S3_EXTRACTION_CONFIG_PREFIX +
                                                                            "incremental.messagesPerRequest";
    private static final String CONFIG_SQS_REQUEST_WAIT_TIME              = AWS_S3_EXTRACTION_CONFIG_PREFIX +
                                                                            "incremental.requestWaitTime";
    private static final String CONFIG_MAX_RETRY                          = AWS_S3_EXTRACTION_CONFIG_PREFIX +
                                                                            "incremental.max.retry";

    /**
     * The defaults of 10 messages and 20 seconds match the largest batch size and long-poll wait
     * that SQS allows for one receive call.
     */
    private static final int DEFAULT_SQS_MAX_MESSAGES_PER_REQUEST         = 10;
    private static final int DEFAULT_SQS_REQUEST_WAIT_TIME                = 20;
    /**
     * With this default of 20, the incremental task stops after 20 consecutive rounds that either
     * brought no messages or failed.
     */
    private static final int DEFAULT_MAX_RETRY                            = 20;

    public IncrementalExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        super(extractionConfiguration);
    }

    @Override
    public void validateConfiguration() throws AtlasBaseException {
        // The inherited checks run first, then the queue name is checked for emptiness, and only
        // after that are the numeric settings parsed.
        super.validateConfiguration();

        checkEmptinessForConfigurationParameter(AWS_S3_SQS_QUEUE_NAME_CONFIG, getSQSQueueName());
        validateMaxNumberOfMsgPerRequestConfig();
        validateSqsRequestWaitTimeConfig();
        validateMaxRetryConfig();
    }

    public Integer getMaxNumberOfMessagesPerRequest() {
        String stringValue = extractionConfiguration.getProperty(CONFIG_SQS_MAX_MESSAGES_PER_REQUEST);
        // Only a missing property selects the default here. An empty string reaches parseInt and
        // fails, unlike getMaxRetryCount, which treats an empty value the same as a missing one.
        if (stringValue == null) {
            return DEFAULT_SQS_MAX_MESSAGES_PER_REQUEST;
        }
        return Integer.parseInt(stringValue);
    }

    public Integer getWaitTimeInSeconds() {
        String stringValue = extractionConfiguration.getProperty(CONFIG_SQS_REQUEST_WAIT_TIME);
        if (stringValue == null) {
            return DEFAULT_SQS_REQUEST_WAIT_TIME;
        }
        return Integer.parseInt(stringValue);
    }

    public int getMaxRetryCount() {
        String stringValue = extractionConfiguration.getProperty(CONFIG_MAX_RETRY);
        // isEmpty covers both null and the empty string, so either yields the default of 20, while
        // a value such as "abc" throws NumberFormatException.
        if (StringUtils.isEmpty(stringValue)) {
            return DEFAULT_MAX_RETRY;
        }
        return Integer.parseInt(stringValue);
    }

    private void validateMaxNumberOfMsgPerRequestConfig() throws AtlasBaseException {
        try {
            // The parsed value is discarded, because the call only proves that the property parses
            // as an integer; for example "5" passes and "5.0" fails.
            getMaxNumberOfMessagesPerRequest();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(CONFIG_SQS_MAX_MESSAGES_PER_REQUEST);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void validateSqsRequestWaitTimeConfig() throws AtlasBaseException {
        try {
            getWaitTimeInSeconds();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(CONFIG_SQS_REQUEST_WAIT_TIME);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void validateMaxRetryConfig() throws AtlasBaseException {
        try {
            getMaxRetryCount();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(CONFIG_MAX_RETRY);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }
}
