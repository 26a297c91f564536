/*
 * Turns Azure Storage queue messages that carry Event Grid notifications about ADLS blob and
 * directory changes into Atlas entity creates, deletes and renames. initialize() must run first:
 * it sets up the shared ADLSClient and rebuilds the shared container cache, keyed by account,
 * delimiter and container. processQueueMessages() Base64-decodes each message into events and
 * validates each one for structure, known type and a time after the last bulk extraction start. It
 * then dispatches each event by type to the blob extractor, but only when the event's container is
 * in that cache. Errors are logged and rethrown only when the context's fail-on-error flag is set.
 */
package org.apache.atlas.adls.extractors.incremental;

import com.azure.core.http.rest.PagedResponse;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.models.QueueMessageItem;
import com.microsoft.azure.eventgrid.customization.EventGridSubscriber;
import com.microsoft.azure.eventgrid.models.EventGridEvent;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.adls.bridge.models.AtlasADLSAccountEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSContainerEntity;
import org.apache.atlas.adls.extractors.ADLSBlobExtractor;
import org.apache.atlas.adls.extractors.ADLSClient;
import org.apache.atlas.adls.extractors.ADLSContainerExtractor;
import org.apache.atlas.adls.extractors.Constants;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the context plus two extractors built from it; all mutable state lives in the shared
 * container cache and the ADLSClient singleton.
 */
public class QueueMsgHandler implements Serializable {
    private static final long                       serialVersionUID = 1L;
    private static final Logger                     LOG              = LoggerFactory.getLogger(QueueMsgHandler.class);
    /**
     * Prefix that an event subject must start with for a container name to be read from it.
     */
    private static final String                     CONTAINER_INDICATOR = "/blobServices/default/containers/";
    private static final String                     BLOB_INDICATOR      = "/blobs/";
    /**
     * Host suffix that marks where the container and path begin in a source URL of a rename event.
     */
    private static final String                     ADLSURL_INDICATOR   = ".dfs.core.windows.net";
    private final        ADLSIncrementalExtractorContext    adlsIncrementalExtractorContext;
    private final        ADLSContainerExtractor     adlsContainerExtractor;
    private final        ADLSBlobExtractor          adlsBlobExtractor;

    /**
     * Each constant's name is the Event Grid type string with dots turned into underscores and
     * upper-cased, which is what lets getEventType resolve it with valueOf.
     */
    private enum ADLSEventType {
        MICROSOFT_STORAGE_BLOBCREATED("Microsoft.Storage.BlobCreated"), MICROSOFT_STORAGE_BLOBDELETED(
                "Microsoft.Storage.BlobDeleted"), MICROSOFT_STORAGE_BLOBRENAMED(
                "Microsoft.Storage.BlobRenamed"), MICROSOFT_STORAGE_DIRECTORYCREATED(
                "Microsoft.Storage.DirectoryCreated"), MICROSOFT_STORAGE_DIRECTORYDELETED(
                "Microsoft.Storage.DirectoryDeleted"), MICROSOFT_STORAGE_DIRECTORYRENAMED(
                "Microsoft.Storage.DirectoryRenamed");

        private final String name;

        ADLSEventType(String name) {
            this.name = name;
        }

        /**
         * Returns the dotted type string upper-cased, for example "MICROSOFT.STORAGE.BLOBCREATED",
         * not the constant name.
         */
        public String getName() {
            return this.name.toUpperCase();
        }

        public static ADLSEventType getEventType(EventGridEvent event) {
            // "Microsoft.Storage.BlobCreated" becomes MICROSOFT_STORAGE_BLOBCREATED; any type not
            // listed makes valueOf throw IllegalArgumentException, which isAtlasSupportedEventType
            // relies on to reject the event.
            return valueOf(event.eventType().replace('.', '_').toUpperCase());
        }

        /**
         * The result decides whether the blob lookup treats the name as a directory and whether a
         * rename source item gets the directory metadata flag.
         */
        public static boolean isDirectoryEvent(EventGridEvent event) {
            ADLSEventType eventType = getEventType(event);

            return eventType == MICROSOFT_STORAGE_DIRECTORYCREATED || eventType == MICROSOFT_STORAGE_DIRECTORYDELETED
                    || eventType == MICROSOFT_STORAGE_DIRECTORYRENAMED;
        }
    }

    public QueueMsgHandler(ADLSIncrementalExtractorContext adlsIncrementalExtractorContext) {
        this.adlsIncrementalExtractorContext = adlsIncrementalExtractorContext;
        // Both extractors share the same context instance as this handler.
        this.adlsContainerExtractor           = new ADLSContainerExtractor(adlsIncrementalExtractorContext);
        this.adlsBlobExtractor                = new ADLSBlobExtractor(adlsIncrementalExtractorContext);
    }

    /**
     * Order matters: the client is initialized before the cache is rebuilt, and events can only be
     * handled after both steps, since every event needs its container in the cache.
     */
    public void initialize() throws AtlasBaseException {
        ADLSClient.getInstance().initialize(this.adlsIncrementalExtractorContext);
        loadADLSContainersIntoCache();
    }

    /**
     * The returned count goes up once per event record, not once per queue message, so one message
     * holding three events adds three.
     */
    public int processQueueMessages(String account, String queueName) throws AtlasBaseException {
        int         retTotalProcessedMessages  = 0;
        QueueClient queueClient = ADLSClient.getInstance().getQueueServiceClient(account).getQueueClient(queueName);
        LOG.info("Read messages from queue {} for account{}.", queueClient.getQueueName(), queueClient.getAccountName());
        // Received messages stay hidden for the visibility timeout; any message that is not
        // deleted becomes visible again and is received on a later call.
        for (PagedResponse<QueueMessageItem> resp : queueClient.receiveMessages(adlsIncrementalExtractorContext.getMaxNumberOfMessagesPerRequest(), Duration.ofSeconds(adlsIncrementalExtractorContext.getVisibilityTimeout().intValue()), Duration.ofSeconds(adlsIncrementalExtractorContext.getWaitTimeInSeconds().intValue()), null).iterableByPage()) {
            for(QueueMessageItem queueMessage : resp.getValue()) {
                try {
                    // Blank messages are neither processed nor deleted, so they reappear after the
                    // visibility timeout.
                    if (StringUtils.isNotBlank(queueMessage.getMessageText())) {
                        // The queue text is Base64-encoded JSON; it is decoded with the platform
                        // default charset and then parsed as an array of Event Grid events.
                        String decodedMessageText = new String(Base64.decodeBase64(queueMessage.getMessageText().getBytes()));
                        EventGridEvent[] eventGridEvents =
                                new EventGridSubscriber().deserializeEventGridEvents(decodedMessageText);
                        for (EventGridEvent eventRecord : eventGridEvents) {
                            processEventRecord(account, eventRecord);
                            // Deletion happens only after processEventRecord returns, so events
                            // rejected by validation are still deleted and counted; if processing
                            // throws, the message stays in the queue and the message's later
                            // events are skipped.
                            queueClient.deleteMessage(queueMessage.getMessageId(), queueMessage.getPopReceipt());
                            retTotalProcessedMessages++;
                        }
                    }
                } catch (AtlasBaseException | IOException e) {
                    String msg = String.format("Error encountered while processing Azure Data Lake Storage Queue message. Reason: %s", e.getMessage());
                    LOG.warn(msg);

                    if (this.adlsIncrementalExtractorContext.getFailOnErrorFlag()) {
                        throw new AtlasBaseException(msg, e);
                    }
                }
            }
        }
        return retTotalProcessedMessages;
    }

    /**
     * The && order is needed: the structure check guarantees a non-null type and time before
     * getEventType and getMillis are called on them.
     */
    private boolean isValidEvent(EventGridEvent eventRecord) {
        // Call functions to validate the event records, including
        // 1. Event fields. Only process when the fields of the event is non-empty.
        // 2. Event type. Only process Azure Data Lake Storage supported event types(folder/file -> create, delete or rename)
        // 3. Event time. Only process events that occurred after the last bulk extraction start time.
        return isEventRecordStructureValid(eventRecord) &&
                isAtlasSupportedEventType(eventRecord) &&
                isEventOccurredAfterBulkExtractionStart(eventRecord.eventTime().getMillis());
    }

    private void loadADLSContainersIntoCache() throws AtlasBaseException {
        // The shared cache is cleared first so that containers no longer listed or no longer
        // extractable do not linger from an earlier load.
        AtlasADLSContainerCache.getInstance().getAtlasADLSContainerCache().clear();
        Map<String, Set<String>> accountContainerList;
        // The containers come either from the allow-list configuration, possibly for several
        // accounts, or from listing every container of the single configured account.
        if (this.adlsIncrementalExtractorContext.isAllowListingConfigurationPresent()) {
            accountContainerList = this.adlsIncrementalExtractorContext.getAllowableAccountAndContainers();
        } else {
            accountContainerList = new HashMap<>();
            String account     = this.adlsIncrementalExtractorContext.getAzureAccountNameConfig();
            Set<String> allContainerNamesForAccount = this.adlsContainerExtractor.getAllContainerNames(account);
            accountContainerList.put(account, allContainerNamesForAccount);
        }
        for (Map.Entry< String, Set< String > > eachEntry : accountContainerList.entrySet()) {
            // The account entity is extracted once per account, from the first container whose
            // extraction succeeds; if extractAccount throws, it stays null and the next container
            // tries again.
            AtlasADLSAccountEntity accountEntity = null;
            for (String eachContainer : eachEntry.getValue()) {
                String              accountName         = eachEntry.getKey();
                BlobContainerClient blobContainerClient = adlsContainerExtractor.getContainerClient(accountName, eachContainer);
                try {
                    if (accountEntity == null) {
                        accountEntity = adlsContainerExtractor.extractAccount(blobContainerClient);
                    }
                    AtlasADLSContainerEntity azureADLSContainerEntity = adlsContainerExtractor.extractContainer(accountEntity, blobContainerClient);

                    // A null container entity is not cached, so later events for that container
                    // are skipped.
                    if (azureADLSContainerEntity != null) {
                        AtlasADLSContainerCache.getInstance().getAtlasADLSContainerCache().put(formKeyForCache(accountName, blobContainerClient.getBlobContainerName()), azureADLSContainerEntity);
                    }
                } catch (AtlasBaseException e) {
                    // Without fail-on-error, a container that fails here is simply left out of the
                    // cache and its events are skipped.
                    LOG.info("Unable to load container{} to cache for account{}.", eachContainer, accountName);
                    if (this.adlsIncrementalExtractorContext.getFailOnErrorFlag()) {
                        throw new AtlasBaseException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    private String formKeyForCache(String accountName, String container) {
        // Loading and lookup must build keys the same way; with a delimiter of "/", account "acct"
        // and container "c1" give "acct/c1".
        return accountName + this.adlsIncrementalExtractorContext.getPrefixDelimiter() + container;
    }

    private boolean isEventRecordStructureValid(EventGridEvent gridEvent) {
        // Check the event's fields, including event type, event data, subject and event time
        boolean ret = false;
        // Events with no type, data or time, or with an empty subject, are rejected here.
        if (gridEvent.eventType() != null && gridEvent.data() != null && StringUtils.isNotEmpty(gridEvent.subject()) && gridEvent.eventTime() != null) {
            ret = true;
        } else {
            LOG.info("Skipping unsupported event record structure with event name {} and event time {}", gridEvent.eventType(), gridEvent.eventTime());
        }
        return ret;
    }

    private boolean isAtlasSupportedEventType(EventGridEvent event) {
        // check whether the event type is supported by ADLS extractor
        boolean ret = false;
        try {
            ADLSEventType.getEventType(event);
            ret = true;
        } catch (IllegalArgumentException e) {
            LOG.info("Skipping unsupported event type {}.", event.eventType());
        }
        return ret;
    }

    private boolean isEventOccurredAfterBulkExtractionStart(long eventTime) {
        // Skip event that has been reported before last successful bulk extraction start time
        boolean isEventOccurredAfterBulk = true;
        String lastExtractionTime = this.adlsIncrementalExtractorContext.getPropertyFromProgressFile(Constants.PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE);
        // Times are compared as epoch milliseconds; with a stored start of 1000, an event at 999
        // is skipped and one at 1000 is kept, and with no stored value every event passes.
        if (StringUtils.isNotEmpty(lastExtractionTime) && eventTime < Long.parseLong(lastExtractionTime)) {
            isEventOccurredAfterBulk = false;
            LOG.info("Skipping event with event time {} which has been reported before last successful bulk extraction start time {}.", eventTime, lastExtractionTime);
        }
        return isEventOccurredAfterBulk;
    }

    /**
     * Invalid events return silently, and valid events whose container is not cached are logged
     * and skipped; exceptions from the extractors propagate to the caller.
     */
    public void processEventRecord(String accountName, EventGridEvent gridEvent) throws AtlasBaseException {
        // call different function to produce metadata according to the ADLS event type for three tasks: create, delete and update
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing event {} for blob/directory {} ", gridEvent.eventType(), gridEvent.data());
        }
        if (isValidEvent(gridEvent)) {
            String              containerName              = getContainerNameFromEventSubject(gridEvent.subject());
            AtlasADLSContainerEntity containerEntityFromCache             = getAtlasADLSContainerEntityFromCache(accountName, containerName);
            BlobContainerClient blobContainerClient         = adlsContainerExtractor.getContainerClient(accountName, containerName);
            if (containerEntityFromCache != null) {
                String   blobName            = getBlobNameFromEventSubject(gridEvent.subject());
                boolean  isDirectory         = ADLSEventType.isDirectoryEvent(gridEvent);
                // The blob is looked up as it currently is, with the directory flag taken from the
                // event type, before the event is dispatched.
                BlobItem blobItem            = adlsBlobExtractor.getBlobWithMoreDetailsIfPresent(blobContainerClient, blobName, isDirectory);
                switch (ADLSEventType.getEventType(gridEvent)) {
                    case MICROSOFT_STORAGE_BLOBCREATED:
                    case MICROSOFT_STORAGE_DIRECTORYCREATED:
                        adlsBlobExtractor.createADLSDirOrBlobEntitiesAtAtlas(blobItem, containerEntityFromCache);
                        break;
                    case MICROSOFT_STORAGE_BLOBDELETED:
                    case MICROSOFT_STORAGE_DIRECTORYDELETED:
                        adlsBlobExtractor.deleteEntityAtAtlas(blobItem, containerEntityFromCache);
                        break;
                    // For a blob rename, the old item is built from the event's source URL, and
                    // the same cached container entity is passed as both the old and the new
                    // container.
                    case MICROSOFT_STORAGE_BLOBRENAMED: {
                        BlobItem oldBlob = createADLSOldBlobItemForRename(gridEvent);
                        adlsBlobExtractor.updateEntityAtAtlas(oldBlob, blobItem, containerEntityFromCache, containerEntityFromCache);
                    }
                    break;
                    case MICROSOFT_STORAGE_DIRECTORYRENAMED: {
                        BlobItem oldBlob = createADLSOldBlobItemForRename(gridEvent);
                        // A directory rename hands a container client to the extractor, so the
                        // whole content under the directory is updated, not just the directory
                        // entity.
                        BlobContainerClient containerClient = adlsContainerExtractor.getContainerClient(accountName, containerName);
                        adlsBlobExtractor.updateEntireDirectoryContentAtAtlas(containerClient, oldBlob, blobItem, containerEntityFromCache);
                    }
                    break;
                    default:
                        break;
                }
            } else {
                LOG.info("Skipping the event with account {}, container {} and blob{} generated.", accountName, getContainerNameFromEventSubject(gridEvent.subject()), getBlobNameFromEventSubject(gridEvent.subject()));
            }
        }
    }

    private AtlasADLSContainerEntity getAtlasADLSContainerEntityFromCache(String accountName, String container) {
        String   containerAndAccountNameForCacheLookup = formKeyForCache(accountName, container);
        return (AtlasADLSContainerEntity) AtlasADLSContainerCache.getInstance().getAtlasADLSContainerCache().get(containerAndAccountNameForCacheLookup);
    }

    /**
     * Builds a placeholder item holding only the pre-rename name and, for directory events, the
     * directory metadata flag; if the event data is not a Map, the name stays unset.
     */
    private BlobItem createADLSOldBlobItemForRename(EventGridEvent record) throws AtlasBaseException {
        BlobItem sourceBlobItem = new BlobItem();
        if (ADLSEventType.isDirectoryEvent(record)) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put(Constants.IS_DIRECTORY_METADATA_KEY,  Boolean.TRUE.toString());
            sourceBlobItem.setMetadata(metadata);
        }
        if (record.data() != null && record.data() instanceof Map) {
            Map<String, String> eventData = (Map<String, String>) record.data();
            // A missing or non-dfs source URL makes getBlobNameFromUrl throw, which aborts the
            // rename event.
            sourceBlobItem.setName(getBlobNameFromUrl(eventData.get(Constants.EVENT_DATA_SOURCE_URL)));
        }
        return sourceBlobItem;
    }

    /**
     * With a delimiter of "/", the subject "/blobServices/default/containers/c1/blobs/dir/f.txt"
     * gives "c1"; a subject not starting with the container prefix gives "".
     */
    private String getContainerNameFromEventSubject(String subject) {
        // Event subject format:
        // "/blobServices/default/containers/<container-name>"
        String ret = "";

        if (StringUtils.isNotBlank(subject) && subject.indexOf(CONTAINER_INDICATOR) == 0) {
            // A subject that is exactly the prefix yields an empty remainder rather than failing
            // in substring.
            ret = CONTAINER_INDICATOR.length() < subject.length() ? subject.substring(CONTAINER_INDICATOR.length()) : "";
            int containerEndPosition = ret.indexOf(this.adlsIncrementalExtractorContext.getPrefixDelimiter());
            // Without the delimiter, the whole remainder after the prefix is taken as the
            // container name.
            if (containerEndPosition > -1) {
                ret = ret.substring(0, containerEndPosition);
            }
        }
        return ret;
    }

    private String getBlobNameFromEventSubject(String subject) {
        // URL format:
        // "/blobServices/default/containers/<container-name>/blobs/<blob-name>"
        String ret = "";
        // Everything after the first "/blobs/" is the blob name, so ".../blobs/dir/f.txt" gives
        // "dir/f.txt"; a missing or empty tail gives "".
        if (StringUtils.isNotBlank(subject) && subject.contains(BLOB_INDICATOR)) {
            int startPositionForBlobName = subject.indexOf(BLOB_INDICATOR) + BLOB_INDICATOR.length();
            ret = startPositionForBlobName < subject.length() ? subject.substring(startPositionForBlobName) : "";
        }
        return ret;
    }

    private String getBlobNameFromUrl(String url) throws AtlasBaseException {
        // URL format:
        // "https://<account-name>.dfs.core.windows.net/<file-system>/<directory>/<subdirectory>/<file-name>"
        String blobName = "";
        if (StringUtils.isNotBlank(url) && url.contains(ADLSURL_INDICATOR)) {
            // The extra 1 skips the slash that follows the host name.
            int startPositionForContainer = url.indexOf(ADLSURL_INDICATOR) + ADLSURL_INDICATOR.length() + 1;
            if (startPositionForContainer < url.length()) {
                String urlWithContainerAndBlobPrefix = url.substring(startPositionForContainer);
                // If the delimiter is absent, indexOf returns -1, the start becomes 0, and the
                // whole remainder, container included, is returned.
                int    startPosForBlobPrefix         = urlWithContainerAndBlobPrefix.indexOf(this.adlsIncrementalExtractorContext.getPrefixDelimiter()) + 1;
                if (startPosForBlobPrefix < urlWithContainerAndBlobPrefix.length()) {
                    blobName = urlWithContainerAndBlobPrefix.substring(startPosForBlobPrefix);
                }
            }
        } else {
            // Blank URLs and URLs without the dfs host are rejected with an exception rather than
            // an empty name.
            throw new AtlasBaseException("Invalid Blob url: " + url);
        }
        return blobName;
    }
}
