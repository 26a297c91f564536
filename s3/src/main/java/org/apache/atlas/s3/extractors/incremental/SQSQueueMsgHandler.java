/*
 * Turns S3 event notifications read from an SQS queue into Atlas entity creates and deletes.
 * initialize() must run first: it sets up the shared S3 and SQS clients, resolves the queue URL,
 * and fills the shared bucket cache with whitelisted buckets. Messages are then fetched with
 * getQueueMessages, handled one by one with processQueueMessage, and removed with
 * deleteQueueMessage by receipt handle; reinitializeAwsQueueClient rebuilds the clients and the
 * URL when credentials expire. Each record is checked for shape, event type and time, then
 * resolved to a bucket entity and an S3Object and published as a create or a delete.
 */
package org.apache.atlas.s3.extractors.incremental;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3BucketEntity;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3ObjectEntity;
import org.apache.atlas.s3.extractors.AwsS3BucketExtractor;
import org.apache.atlas.s3.extractors.AwsS3Client;
import org.apache.atlas.s3.extractors.AwsS3ObjectExtractor;
import org.apache.atlas.s3.extractors.AwsSQSClient;
import org.apache.atlas.s3.extractors.Constants;
import org.apache.atlas.s3.extractors.incremental.models.Record;
import org.apache.atlas.s3.extractors.incremental.models.SQSBucket;
import org.apache.atlas.s3.extractors.incremental.models.SQSEvent;
import org.apache.atlas.s3.extractors.incremental.models.SQSObject;
import org.apache.atlas.type.AtlasType;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

/**
 * Both extractors share one context, and queueUrl is the only field that changes after
 * construction: it is set by initialize and reset by reinitializeAwsQueueClient.
 */
public class SQSQueueMsgHandler implements Serializable {
    private static final long   serialVersionUID     = 1L;
    private static final Logger LOG                  = LoggerFactory.getLogger(SQSQueueMsgHandler.class);
    /**
     * Event names are matched by prefix, so every created or removed subtype passes the checks
     * below.
     */
    private static final String OBJECT_CREATED_EVENT = "ObjectCreated";
    private static final String OBJECT_REMOVED_EVENT = "ObjectRemoved";

    private final IncrementalExtractorContext s3ExtractorContext;
    private final AwsS3BucketExtractor        awsS3BucketExtractor;
    private final AwsS3ObjectExtractor        awsS3ObjectExtractor;

    private final SimpleDateFormat dateFormatter;
    /**
     * Stays null until initialize runs, and getQueueMessages and deleteQueueMessage both build
     * their requests from it.
     */
    private String                 queueUrl;

    public SQSQueueMsgHandler(IncrementalExtractorContext s3ExtractorContext) throws AtlasBaseException {
        this.s3ExtractorContext = s3ExtractorContext;
        this.awsS3BucketExtractor = new AwsS3BucketExtractor(s3ExtractorContext);
        this.awsS3ObjectExtractor = new AwsS3ObjectExtractor(s3ExtractorContext);
        // The pattern matches millisecond times ending in a literal 'Z', which is not parsed as a
        // zone; setting UTC on the next line makes the parsed instant correct.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The clients must be initialized before getQueueUrl, because it calls the SQS client to
     * resolve the URL.
     */
    public void initialize() throws AtlasBaseException {
        AwsS3Client.getInstance().initialize(s3ExtractorContext);
        AwsSQSClient.getInstance().initialize(s3ExtractorContext);
        queueUrl = getQueueUrl();
        loadAwsS3BucketsIntoCache();
    }

    public List<Message> getQueueMessages() throws AtlasBaseException {
        String queueName = s3ExtractorContext.getSQSQueueName();
        LOG.info("Read messages using queue url {} for queue {}.", queueUrl, queueName);
        // The wait time enables long polling, so the call can block for that long and may still
        // return an empty list.
        ReceiveMessageRequest receiveMessageRequest = ReceiveMessageRequest.builder().queueUrl(queueUrl).maxNumberOfMessages(s3ExtractorContext.getMaxNumberOfMessagesPerRequest())
                .waitTimeSeconds(s3ExtractorContext.getWaitTimeInSeconds()).build();
        return AwsSQSClient.getInstance().getSQSClient().receiveMessage(receiveMessageRequest).messages();
    }

    /**
     * One SQS message can hold several records, handled in order. An AtlasBaseException from any
     * record stops the rest of that message; it is logged and rethrown only when the fail-on-error
     * flag is set, otherwise the method returns normally.
     */
    public void processQueueMessage(Message message) throws AtlasBaseException {
        try {
            SQSEvent event = getEventFromSqsMessage(message);
            if (doesEventContainRecords(event)) {
                for (Record record : event.getRecords()) {
                    // Because || short-circuits, removal events skip the time check and
                    // getEventTime is not called for them; create events must not predate the last
                    // bulk extraction start.
                    if (isEventRecordStructureValid(record) && isAtlasSupportedEventType(record.getEventName())
                            && (isObjectRemoveEvent(record.getEventName()) || isEventOccurredAfterBulkExtractionStart(getEventTime(record).toEpochMilli()))) {
                        processEventRecord(record);
                    }
                }
            }
        } catch (AtlasBaseException e) {
            String msg = String.format("Error encountered while processing AWS S3 SQS message. Reason: %s", e.getMessage());
            LOG.warn(msg);
            if (s3ExtractorContext.getFailOnErrorFlag()) {
                throw new AtlasBaseException(msg, e);
            }
        }
    }

    public void deleteQueueMessage(String receiptHandle) throws AtlasBaseException {
        // The receipt handle comes from the received Message, and the current queueUrl must be
        // used for the delete to match.
        DeleteMessageRequest deleteRequest = DeleteMessageRequest.builder().queueUrl(queueUrl).receiptHandle(receiptHandle).build();
        AwsSQSClient.getInstance().getSQSClient().deleteMessage(deleteRequest);
    }

    public void reinitializeAwsQueueClient() throws AtlasBaseException {
        LOG.info("Aws S3 token has expired. Trying to reconnect");
        AwsS3Client.getInstance().reinitialize();
        AwsSQSClient.getInstance().reinitialize();
        // The URL is resolved again because the SQS client has just been replaced.
        queueUrl = getQueueUrl();
    }

    public SQSEvent getEventFromSqsMessage(Message message) {
        // The JSON body is mapped onto SQSEvent, whose record list drives processQueueMessage.
        return (SQSEvent) AtlasType.fromJson(message.body(), SQSEvent.class);
    }

    public Instant getEventTime(Record record) throws AtlasBaseException {
        // Returns null when the record has no event time; a parse failure becomes an
        // AtlasBaseException.
        Instant retTime  = null;
        String  eventTime = record.getEventTime();
        if (StringUtils.isNotEmpty(eventTime)) {
            try {
                // Event times are UTC ('Z'), whatever the JVM's zone. SimpleDateFormat is not
                // thread-safe, so one handler must not parse from several threads at once.
                retTime = Instant.ofEpochMilli(dateFormatter.parse(eventTime).getTime());
            } catch (ParseException e) {
                LOG.warn("Unable to get event time from SQS. Considering event time to current time.", e);
                throw new AtlasBaseException("Unable to get event time from SQS. Considering event time to current time.", e);
            }
        }
        return retTime;
    }

    public AtlasAwsS3BucketEntity getBucketEntity(Record record) throws AtlasBaseException {
        // A cache hit gives the bucket entity loaded at startup; on a miss the entity is built
        // from the event itself, and it is null when the bucket is not whitelisted.
        AtlasAwsS3BucketEntity s3BucketEntity = getAtlasS3BucketEntityFromCache(record.getS3Body().getBucket());
        if (s3BucketEntity == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received event for the bucket {} which is no more present at AWS S3.", record.getS3Body().getBucket().getName());
            }
            s3BucketEntity = createBucketEntityFromEvent(record);
        }
        return s3BucketEntity;
    }

    public S3Object createAwsS3Object(Record record) throws AtlasBaseException {
        SQSObject sqsObject        = record.getS3Body().getSqsObject();
        String    awsS3ObjectKey = convertSqsMsgObjectKeyToAwsS3ObjectKey(sqsObject.getKey());
        // The key is URL-decoded first, lastModified takes the event time, and a null size stays
        // null instead of being converted.
        return S3Object.builder().key(awsS3ObjectKey).lastModified(getEventTime(record)).eTag(sqsObject.geteTag())
                .size(sqsObject.getSize() != null ? Long.valueOf(sqsObject.getSize()) : null).build();
    }

    public boolean isObjectRemoveEvent(String eventName) {
        // Needs a non-null name; processQueueMessage only gets here after
        // isAtlasSupportedEventType has rejected empty names.
        return eventName.startsWith(OBJECT_REMOVED_EVENT);
    }

    public boolean isObjectCreateEvent(String eventName) {
        return eventName.startsWith(OBJECT_CREATED_EVENT);
    }

    public void createEntitiesAtAtlas(S3Object s3Object, AtlasAwsS3BucketEntity atlasAwsS3BucketEntity) throws AtlasBaseException {
        // Details fetched from S3, when available, replace the object built from the event, and
        // the bucket is published before the object so that the object has a bucket entity to
        // refer to.
        s3Object = awsS3ObjectExtractor.getAwsS3ObjectDetailsIfAvailable(atlasAwsS3BucketEntity.name(), s3Object);
        awsS3BucketExtractor.publishCreateBucketToAtlas(atlasAwsS3BucketEntity);
        awsS3ObjectExtractor.createAwsS3ObjectEntitiesAtAtlas(s3Object, atlasAwsS3BucketEntity);
    }

    public boolean isNoMoreVersionOfObjectExistAtAWS(String bucketName, S3Object s3Object) {
        // Starts at true, so an AtlasBaseException from the HEAD lookup is printed and the object
        // counts as absent; only a non-null response means the key still exists.
        boolean isNotPresent = true;
        try {
            HeadObjectResponse headObjectResponse = awsS3ObjectExtractor.getObjectMoreInfo(bucketName, s3Object);
            if (headObjectResponse != null) {
                isNotPresent = false;
            }
        } catch (AtlasBaseException e) {
            e.printStackTrace();
        }
        return isNotPresent;
    }

    public void deleteEntityAtAtlas(S3Object s3Object, AtlasAwsS3BucketEntity atlasAwsS3BucketEntity) throws AtlasBaseException {
        // The object entity is built only from the bucket name and the event's S3Object, with the
        // last two arguments passed as null.
        AtlasAwsS3ObjectEntity atlasAwsS3Entity = new AtlasAwsS3ObjectEntity(s3ExtractorContext, atlasAwsS3BucketEntity.name(), s3Object, null, null);
        awsS3ObjectExtractor.publishDeleteObjectToAtlas(atlasAwsS3Entity);
    }

    public AwsS3BucketExtractor getBucketExtractor() {
        return awsS3BucketExtractor;
    }

    public AwsS3ObjectExtractor getObjectExtractor() { return awsS3ObjectExtractor; }

    private String getQueueUrl() throws AtlasBaseException {
        String queueName = s3ExtractorContext.getSQSQueueName();
        // An empty URL is turned into an AtlasBaseException so that initialization fails early.
        String queueUrl  = AwsSQSClient.getInstance().getSQSClient().getQueueUrl(GetQueueUrlRequest.builder().queueName(queueName).build()).queueUrl();
        if (StringUtils.isEmpty(queueUrl)) {
            String msg = String.format("Error encountered in retrieving the queue URL from AWS Queue: %s", queueName);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
        return queueUrl;
    }

    private void loadAwsS3BucketsIntoCache() throws AtlasBaseException {
        // The cache is cleared first, so buckets gone since the last load do not remain; a bucket
        // that fails to load is logged and skipped, and the rest still load.
        AtlasS3BucketCache.getInstance().getAtlasS3BucketCache().clear();
        List<Bucket> buckets = awsS3BucketExtractor.getAllRequiredBuckets();
        for (Bucket bucket : buckets) {
            try {
                // Returns null for a bucket that is not whitelisted, and such a bucket is left out
                // of the cache.
                AtlasAwsS3BucketEntity awsS3BucketEntity = awsS3BucketExtractor.extractWhiteListedBucket(bucket);
                if (awsS3BucketEntity != null) {
                    AtlasS3BucketCache.getInstance().getAtlasS3BucketCache().put(formKeyForCache(awsS3BucketEntity.name(), awsS3BucketEntity.getAwsRegion().toString()), awsS3BucketEntity);
                }
            } catch (AtlasBaseException e) {
                LOG.info("Unable to load bucket{} to bucket cache.", bucket.name());
            }
        }
    }

    private String formKeyForCache(String bucketName, String region) {
        // With a delimiter of "/", bucket "logs" in region us-east-1 gives the key
        // "logs/us-east-1"; lookups must build the key the same way.
        return bucketName + s3ExtractorContext.getPrefixDelimiter() + region;
    }

    private boolean doesEventContainRecords(SQSEvent event) {
        boolean ret = false;
        // A null event, a null record list and an empty list all count as having no records.
        if (event != null && event.getRecords() != null && event.getRecords().size() > 0) {
            ret = true;
        }
        if (!ret && LOG.isDebugEnabled()) {
            LOG.debug("No event record found at SQS Message");
        }
        return ret;
    }

    private boolean isEventRecordStructureValid(Record record) {
        boolean ret = false;
        // A record needs both a bucket name and an object key; anything else is logged and
        // skipped.
        if (record.getS3Body() != null && record.getS3Body().getBucket() != null && StringUtils.isNotEmpty(record.getS3Body().getBucket().getName()) &&
                record.getS3Body().getSqsObject() != null && StringUtils.isNotEmpty(record.getS3Body().getSqsObject().getKey())) {
            ret = true;
        } else {
            LOG.info("Skipping unsupported event record structure with event name {} and event time {}", record.getEventName(), record.getEventTime());
        }
        return ret;
    }

    private boolean isAtlasSupportedEventType(String eventName) {
        boolean ret = false;
        if (StringUtils.isNotEmpty(eventName) && ( eventName.startsWith(OBJECT_CREATED_EVENT) || eventName.startsWith(OBJECT_REMOVED_EVENT))) {
            ret = true;
        } else {
            LOG.info("Skipping unsupported event type {}.", eventName);
        }
        return ret;
    }

    private boolean isEventOccurredAfterBulkExtractionStart(long eventTime) {
        boolean isEventOccurredAfterBulk = true;
        // The progress-file value is read as epoch milliseconds; when it is missing the event
        // always passes.
        String lastExtractionTime = s3ExtractorContext.getPropertyFromProgressFile(Constants.PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE);
        // For example, an event at 1000 with a bulk start of 2000 is skipped, while an event at
        // exactly 2000 passes.
        if (StringUtils.isNotEmpty(lastExtractionTime) && eventTime < Long.parseLong(lastExtractionTime)) {
            isEventOccurredAfterBulk = false;
            LOG.info("Skipping event with event time {} which has been reported before last successful bulk extraction start time {}.", eventTime, lastExtractionTime);
        }
        return isEventOccurredAfterBulk;
    }

    private void processEventRecord(Record record) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing event {} for object key {} and bucket {} ", record.getEventName(), record.getS3Body().getSqsObject().getKey(), record.getS3Body().getBucket());
        }
        AtlasAwsS3BucketEntity atlasAwsS3BucketEntity = getBucketEntity(record);
        // A null entity means the bucket is not cached and not whitelisted, so the record is
        // skipped.
        if (atlasAwsS3BucketEntity != null) {
            S3Object s3Object  = createAwsS3Object(record);
            String   eventName = record.getEventName();
            // A created event always publishes; a removed event deletes only when a HEAD request
            // no longer finds the key, and otherwise republishes the object as it now exists.
            if (isObjectCreateEvent(eventName)) {
                createEntitiesAtAtlas(s3Object, atlasAwsS3BucketEntity);
            } else if (isObjectRemoveEvent(eventName)) {
                if (isNoMoreVersionOfObjectExistAtAWS(atlasAwsS3BucketEntity.name(), s3Object)) {
                    deleteEntityAtAtlas(s3Object, atlasAwsS3BucketEntity);
                } else {
                    createEntitiesAtAtlas(s3Object, atlasAwsS3BucketEntity);
                }
            }
        } else {
            LOG.info("Skipping the event with Object Key {} generated for non white listed bucket {}.", record.getS3Body().getSqsObject().getKey(), record.getS3Body().getBucket().getName());
        }
    }

    private AtlasAwsS3BucketEntity getAtlasS3BucketEntityFromCache(SQSBucket bucketInfoFromEvent) throws AtlasBaseException {
        // The region comes from the context rather than from the event, so only buckets cached
        // under the configured region are found.
        String                 bucketNameForCacheLookup = formKeyForCache(bucketInfoFromEvent.getName(), s3ExtractorContext.getAWSRegion().toString());
        return (AtlasAwsS3BucketEntity) AtlasS3BucketCache.getInstance().getAtlasS3BucketCache().get(bucketNameForCacheLookup);
    }

    private AtlasAwsS3BucketEntity createBucketEntityFromEvent(Record record) throws AtlasBaseException {
        // The event time serves as the creation date and is null when the record has no event
        // time.
        Bucket                 bucket         = Bucket.builder().name(record.getS3Body().getBucket().getName()).creationDate(getEventTime(record)).build();
        AtlasAwsS3BucketEntity s3BucketEntity = null;
        if (awsS3BucketExtractor.isWhiteListedBucket(bucket)) {
            s3BucketEntity = new AtlasAwsS3BucketEntity(s3ExtractorContext, bucket, null, null, null);
        }
        return s3BucketEntity;

    }

    // Object keys in SQS event notifications come URL-encoded, a space as '+'
    private String convertSqsMsgObjectKeyToAwsS3ObjectKey(String key) {
        // Decodes as UTF-8, so "my+file%281%29.txt" becomes "my file(1).txt".
        return URLDecoder.decode(key, StandardCharsets.UTF_8);
    }

}
