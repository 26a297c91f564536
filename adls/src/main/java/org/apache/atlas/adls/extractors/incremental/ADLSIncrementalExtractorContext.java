/*
 * Extends the base extractor context with the settings for queue-based incremental extraction.
 * validateConfiguration checks that the queue list is set and that each numeric queue setting
 * parses. initialize then parses the queue-names property into the inherited accountAndQueueNames
 * map, and checks that every allow-listed account and the default account has at least one queue.
 * The public getters read and parse the properties again on every call, and return constants when
 * a value is absent.
 */
package org.apache.atlas.adls.extractors.incremental;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.adls.extractors.Constants;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ADLSIncrementalExtractorContext extends ADLSExtractorContext {

    private static final long   serialVersionUID                      = 1L;
    private static final Logger LOG                                   = LoggerFactory.getLogger(ADLSIncrementalExtractorContext.class);

    private static final int TOTAL_FIELDS_PER_ACCOUNT_QUEUE_CONFIG = 2; // This value should be 2 as it will store Account Name and it's Queue Name

    public ADLSIncrementalExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        super(extractionConfiguration);
    }

    @Override
    public void validateConfiguration() throws AtlasBaseException {
        super.validateConfiguration();

        // The base checks run first, then the queue-name check, then the numeric settings in this
        // order, so the first bad setting found is the one reported.
        checkEmptinessForConfigurationParameter(
                Constants.CONFIG_QUEUE_NAMES,
                getQueueName());
        validateMaxNumberOfMsgPerRequestConfig();
        validateQueueRequestWaitTimeConfig();
        validateMaxRetryConfig();
        validateVisibilityTimeoutConfig();
    }

    @Override
    public void initialize() throws AtlasBaseException {
        super.initialize();
        // Queue names are loaded only after the base initialization; the check that ends
        // loadQueueNames reads the allow-list and default account through inherited getters.
        loadQueueNames();
    }

    /**
     * Only a missing property gives the default. An empty or non-numeric string makes
     * Integer.parseInt throw NumberFormatException, which the validate methods below turn into
     * AtlasBaseException.
     */
    public Integer getMaxNumberOfMessagesPerRequest() {
        String maxMsgsPerRequest  = extractionConfiguration.getProperty(Constants.CONFIG_QUEUE_MAX_MESSAGES_PER_REQUEST);

        if (maxMsgsPerRequest == null) {
            return Constants.DEFAULT_QUEUE_MAX_MESSAGES_PER_REQUEST;
        }

        return Integer.parseInt(maxMsgsPerRequest);
    }

    public Integer getVisibilityTimeout() {
        String visibilityTimeout  = extractionConfiguration.getProperty(Constants.CONFIG_QUEUE_VISIBILITY_TIMEOUT);

        if (visibilityTimeout == null) {
            return Constants.DEFAULT_QUEUE_VISIBILITY_TIMEOUT;
        }

        return Integer.parseInt(visibilityTimeout);
    }

    public Integer getWaitTimeInSeconds() {
        String waitTime  = extractionConfiguration.getProperty(Constants.CONFIG_QUEUE_REQUEST_WAIT_TIME);

        if (waitTime == null) {
            return Constants.DEFAULT_QUEUE_REQUEST_WAIT_TIME;
        }

        return Integer.parseInt(waitTime);
    }

    /**
     * Unlike the three getters above, this one uses isEmpty, so an empty string also falls back to
     * DEFAULT_MAX_RETRY. For example, "" yields the default here but fails parsing in
     * getWaitTimeInSeconds.
     */
    public int getMaxRetryCount() {
        String maxRetryCount  = extractionConfiguration.getProperty(Constants.CONFIG_MAX_RETRY);

        if (StringUtils.isEmpty(maxRetryCount)) {
            return Constants.DEFAULT_MAX_RETRY;
        }

        return Integer.parseInt(maxRetryCount);
    }

    private void validateMaxNumberOfMsgPerRequestConfig() throws AtlasBaseException {
        String msg = generateInvalidConfigurationMessage(Constants.CONFIG_QUEUE_MAX_MESSAGES_PER_REQUEST);

        try {
            Integer maxMsgPerRequest = getMaxNumberOfMessagesPerRequest();
            // Both bounds are inclusive, so a value equal to MIN or MAX passes; out-of-range and
            // unparsable values produce the same message.
            if (maxMsgPerRequest < Constants.MIN_FOR_QUEUE_MAX_MESSAGES_PER_REQUEST || maxMsgPerRequest > Constants.MAX_FOR_QUEUE_MAX_MESSAGES_PER_REQUEST) {
                LOG.error(msg);
                throw new AtlasBaseException(msg);
            }
        } catch (NumberFormatException e) {
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void validateVisibilityTimeoutConfig() throws AtlasBaseException {
        // Only parsability is checked; any integer, including zero or a negative one, is accepted.
        try {
            getVisibilityTimeout();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(Constants.CONFIG_QUEUE_VISIBILITY_TIMEOUT);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void validateQueueRequestWaitTimeConfig() throws AtlasBaseException {
        // As with the visibility timeout, only parsability is checked, not the range.
        try {
            getWaitTimeInSeconds();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(Constants.CONFIG_QUEUE_REQUEST_WAIT_TIME);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void validateMaxRetryConfig() throws AtlasBaseException {
        // A parse failure here means a non-empty, non-numeric value, because an empty value
        // already gives the default.
        try {
            getMaxRetryCount();
        } catch (NumberFormatException e) {
            String msg = generateInvalidConfigurationMessage(Constants.CONFIG_MAX_RETRY);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    private void loadQueueNames() throws AtlasBaseException {
        // Each entry between path separators is trimmed and split on the account-queue separator.
        // Entries that are blank or do not split into exactly two parts are skipped without an
        // error, so a list that is entirely malformed leaves the map empty and fails the check at
        // the end.
        for(String eachAccountQueue : StringUtils.split(extractionConfiguration.getProperty(Constants.CONFIG_QUEUE_NAMES), Constants.CONFIG_PATH_SEPARATOR)) {
            if (StringUtils.isNotBlank(eachAccountQueue)) {
                String[] accountNameQueue = StringUtils.split(StringUtils.trim(eachAccountQueue), Constants.CONFIG_ACCOUNT_QUEUE_SEPARATOR);
                if (ArrayUtils.isNotEmpty(accountNameQueue) && accountNameQueue.length == TOTAL_FIELDS_PER_ACCOUNT_QUEUE_CONFIG) {
                    String accountName = accountNameQueue[0];
                    String queueName = accountNameQueue[1];
                    if (accountAndQueueNames.containsKey(accountName)) {
                        accountAndQueueNames.get(accountName).add(queueName);
                    } else {
                        // A TreeSet keeps each account's queues sorted and drops duplicates, so a
                        // pair listed twice is polled once, and queues are polled in name order.
                        Set<String> queueNameSet = new TreeSet<>();
                        queueNameSet.add(queueName);
                        accountAndQueueNames.put(accountName, queueNameSet);
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Adding account:" + accountName + " and queue name:" + queueName);
                    }
                }
            }
        }
        validateQueueNameConfig();
    }

    private void validateQueueNameConfig() throws AtlasBaseException {
        String msg = generateInvalidConfigurationMessage(Constants.CONFIG_QUEUE_NAMES);

        // Verify if queue names exist or not
        if(CollectionUtils.isEmpty(accountAndQueueNames)) {
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }

        Set<String> accountNames = new HashSet<>();
        // The accounts that must have queues are the allow-listed ones, if allow-listing is
        // configured, plus the default account. Accounts that appear only in the queue list are
        // not required to be in either.
        if (isAllowListingConfigurationPresent()) {
            accountNames.addAll(getAllowableAccountNames());
        }

        // Adding Default Account if not present
        if (!accountNames.contains(getAzureAccountNameConfig())) {
            accountNames.add(getAzureAccountNameConfig());
        }

        // Verify if all configured accounts have queues
        for (String accountName : accountNames) {
            // The check stops at the first account with no queues. Because accountNames is a
            // HashSet, which account gets named when several are missing is not fixed.
            if(!accountAndQueueNames.containsKey(accountName)) {
                msg += ". Details: Missing queue configuration for Account Name: " + accountName;
                LOG.error(msg);
                throw new AtlasBaseException(msg);
            }
        }
    }

}
