/*
 * Walks the keys of an S3 bucket and publishes an Atlas entity for each selected key, plus one for
 * each directory level leading to it, linking each child to its container.
 * extractAllRequiredObjects lists each prefix page by page through the SDK paginator and passes
 * each S3Object to createAwsS3ObjectEntitiesAtAtlas. It carries the returned container on to the
 * next key, so consecutive keys in the same directory reuse it. The continuation token is saved in
 * the progress file after each page and cleared after each prefix, so a resumed run restarts from
 * the saved page. AwsS3Client, AwsExceptionHandler and AwsS3Hook are reached through their static
 * accessors.
 */
package org.apache.atlas.s3.extractors;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.s3.bridge.AtlasAwsS3CreateEvent;
import org.apache.atlas.s3.bridge.AtlasAwsS3DeleteEvent;
import org.apache.atlas.s3.bridge.AwsS3Hook;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3BucketEntity;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3DirectoryEntity;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3Entity;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3ObjectEntity;
import org.apache.atlas.type.AtlasTypeUtil;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/**
 * Holds only the ExtractorContext, which supplies configuration, key filters, the delimiter and
 * progress-file access; every S3 call goes through the shared AwsS3Client instance.
 */
public class AwsS3ObjectExtractor implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(AwsS3ObjectExtractor.class);

    private final static String AWS_S3_RELATIONSHIP_DEF = "aws_s3_v2_container_contained";
    private final static String CONTAINER_END_DEF = "container";
    /**
     * Suffix of the progress-file property: the key is bucket name + prefix + this suffix, so
     * bucket "b" with prefix "data/" is stored under "bdata/_NEXT_TOKEN_FOR_OBJECT_FETCH".
     */
    private static final String PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE = "_NEXT_TOKEN_FOR_OBJECT_FETCH";

    private final ExtractorContext extractorContext;

    public AwsS3ObjectExtractor(ExtractorContext extractorContext) {
        this.extractorContext = extractorContext;
    }

    /**
     * Without whitelisting, the single prefix "" lists the whole bucket; with it, only the
     * prefixes mapped to this bucket's name are listed, each in its own pass. A null bucket does
     * nothing.
     */
    public void extractAllRequiredObjects(AtlasAwsS3BucketEntity bucketEntity) throws AtlasBaseException {
        if (bucketEntity != null) {
            Set<String> prefixes = new TreeSet<>();
            prefixes.add("");
            if(extractorContext.isWhiteListingConfigurationPresent()){
                prefixes = extractorContext.getWhitelistingBucketAndKey().get(bucketEntity.name());
            }
            for(String prefix: prefixes){
                LOG.info("Using prefix {} to get all objects", prefix);
                ListObjectsV2Iterable listObjectsV2Iterable = getAwsS3ListObjectIterable(bucketEntity.name(), prefix);
                for (ListObjectsV2Response listObjectsV2Response : listObjectsV2Iterable) {
                    // The container chain restarts at the bucket for each page, so the first key
                    // of a page builds its directory path from the bucket.
                    AtlasAwsS3Entity lastContainerEntity = bucketEntity; //Reset container
                    for (S3Object s3Object : listObjectsV2Response.contents()) {
                        try {
                            lastContainerEntity = createAwsS3ObjectEntitiesAtAtlas(s3Object, bucketEntity, lastContainerEntity);
                        } catch (AtlasBaseException exception) { //To avoid part failure in bulk import
                            LOG.info("Unable to extract s3 object {}", s3Object.key(), exception);
                            // A failed object is logged and skipped, leaving lastContainerEntity
                            // unchanged, unless the fail-on-error flag turns the failure into an
                            // abort of the whole extraction.
                            if (extractorContext.getFailOnErrorFlag())
                                throw new AtlasBaseException(exception.getMessage(), exception);
                        }
                    }
                    //Update the progress file to not to fetch the processed objects from beginning
                    writeNextTokenToProgressFile(bucketEntity.name(), prefix, listObjectsV2Response.nextContinuationToken());
                }
                //Clear the stored token once all objects for the prefix are processed
                writeNextTokenToProgressFile(bucketEntity.name(), prefix, null);
            }
        }
    }

    /**
     * Starts the directory chain at the bucket itself.
     */
    public AtlasAwsS3Entity createAwsS3ObjectEntitiesAtAtlas(S3Object s3Object , AtlasAwsS3BucketEntity bucketEntity) throws AtlasBaseException {
        return createAwsS3ObjectEntitiesAtAtlas(s3Object , bucketEntity, bucketEntity);
    }

    /**
     * Returns the container the next key should start from: the directory entity itself when the
     * key is a directory, otherwise the deepest directory created for it, or the given container
     * unchanged when the key is filtered out. Each attempt reruns the whole sequence; after
     * getMaxReconnectCount attempts, or when AwsExceptionHandler declines to retry, an
     * AtlasBaseException is thrown, and a count of zero or less throws without trying.
     */
    public AtlasAwsS3Entity createAwsS3ObjectEntitiesAtAtlas(S3Object s3Object , AtlasAwsS3BucketEntity bucketEntity, AtlasAwsS3Entity containerEntity) throws AtlasBaseException {
        AtlasAwsS3Entity lastContainerEntity = containerEntity;
        if (isEntityCreationNeeded(bucketEntity.name(), s3Object)) {
            int retry = 0;
            String errMsg = String.format("Aws S3 exception occurred while creating Atlas entity with key{%s}", s3Object.key());
            while (retry < extractorContext.getMaxReconnectCount()) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Atlas entity will be created for Aws S3 Object {} as the key is white listed", s3Object.key());
                    }
                    // Drops the carried container when the key's directory does not start with its
                    // name, e.g. key "x/y.txt" after container "a/b/"; top-level keys have
                    // directory "" and so always restart at the bucket.
                    if(isDirectlyInsideBucket(s3Object, lastContainerEntity)){
                        lastContainerEntity = bucketEntity;
                    }
                    // Creates any missing directory levels between the container and the key's
                    // parent directory, returning the deepest one.
                    lastContainerEntity = createDirectoryHierarchyAtAtlas(bucketEntity.name(), s3Object, lastContainerEntity);
                    if (isS3Directory(s3Object)) {
                        lastContainerEntity = createAwsS3DirectoryAtAtlas(bucketEntity.name(), s3Object, lastContainerEntity);
                    } else {
                        createAwsS3ObjectAtAtlas(bucketEntity.name(), s3Object, lastContainerEntity);
                    }
                    return lastContainerEntity;
                } catch (AwsServiceException | SdkClientException e) {
                    if (!AwsExceptionHandler.handleException(e, AwsS3Client.getInstance(), LOG, errMsg)) {
                        break;
                    }
                }
                retry++;
            }
            throw new AtlasBaseException(errMsg);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No Atlas entity will be created for Aws S3 Object {} as either the directory is not white listed or it is blacklisted", s3Object.key());
            }
        }
        return lastContainerEntity;
    }

    /**
     * Sends the entity with its referred entities as one create event through the hook; any
     * failure, checked or not, is rethrown as AtlasBaseException naming the object and the
     * configured region.
     */
    public void publishCreateObjectToAtlas(AtlasAwsS3Entity s3ObjectEntity) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish create object entity event to atlas.");
        }
        try {
            AtlasAwsS3CreateEvent s3CreateEvent = new AtlasAwsS3CreateEvent(s3ObjectEntity.getAtlasEntitiesWithExtInfo());
            AwsS3Hook.getInstance().publishEvent(s3CreateEvent);
        } catch (Exception e) {
            String msg = String.format("Error encountered while publishing create object entity for object{%s} and region{%s}.", s3ObjectEntity.name(), extractorContext.getAWSRegion());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Published Aws S3 Object entity create event to Atlas.");
        }
    }

    /**
     * Same pattern as the create path, but the event wraps the entity object itself.
     */
    public void publishDeleteObjectToAtlas(AtlasAwsS3Entity s3ObjectEntity) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish delete object entity event to atlas.");
        }
        try {
            AtlasAwsS3DeleteEvent s3DeleteEvent = new AtlasAwsS3DeleteEvent(s3ObjectEntity);
            AwsS3Hook.getInstance().publishEvent(s3DeleteEvent);
        } catch (Exception e) {
            String msg = String.format("Error encountered while publishing delete object entity for object{%s} and region{%s}.", s3ObjectEntity.name(), extractorContext.getAWSRegion());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Published Aws S3 Object entity delete event to Atlas.");
        }
    }

    /**
     * Returns null instead of throwing when the HEAD request fails, and the entity constructors
     * receive that null as is.
     */
    public HeadObjectResponse getObjectMoreInfo(String bucketName, S3Object s3Object) throws AtlasBaseException {
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(s3Object.key()).build();
        HeadObjectResponse headObjectResponse = null;
        try {
            headObjectResponse = s3Client.headObject(headObjectRequest);
        } catch (AwsServiceException | SdkClientException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to fetch object {} meta data: {}", s3Object.key(), e.getMessage());
            }
        }
        return headObjectResponse;
    }

    /**
     * Lists at most one key, using the object's key as prefix and requesting owner data, and
     * returns the first one listed; any failure, including an empty listing where get(0) throws,
     * falls back to the object passed in.
     */
    public S3Object getAwsS3ObjectDetailsIfAvailable(String bucketName, S3Object s3Object) {
        S3Object ret = s3Object;
        try {
            S3Client s3Client = AwsS3Client.getInstance().getS3Client();
            ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder().bucket(bucketName).fetchOwner(true).prefix(s3Object.key()).maxKeys(1).build();
            ListObjectsV2Response listObjectsV2Response = s3Client.listObjectsV2(listObjectsRequest);
            if (listObjectsV2Response != null && listObjectsV2Response.contents() != null) {
                ret = listObjectsV2Response.contents().get(0);
            }
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to fetch object{} from AWS S3", s3Object.key());
            }
        }
        return ret;
    }

    /**
     * Only builds the paginator; the SDK sends list requests lazily as the iterable is walked, so
     * errors while paging surface in extractAllRequiredObjects, not in this retry loop.
     */
    private ListObjectsV2Iterable getAwsS3ListObjectIterable(String bucketName, String prefix) throws AtlasBaseException {
        int retry = 0;
        String errMsg = String.format("Aws S3 exception occurred while listing objects for bucket{%s}", bucketName);
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                S3Client s3Client = AwsS3Client.getInstance().getS3Client();
                ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
                        .bucket(bucketName)
                        .fetchOwner(true)
                        .maxKeys(extractorContext.getMaxNumberOfObjectFetchPerCall())
                        .prefix(prefix)
                        .continuationToken(getNextTokenForObjectExtraction(bucketName, prefix))
                        .build();
                ListObjectsV2Iterable listObjectsV2Iterable = s3Client.listObjectsV2Paginator(listObjectsRequest);
                return listObjectsV2Iterable;
            } catch (AwsServiceException | SdkClientException e) {
                if (!AwsExceptionHandler.handleException(e, AwsS3Client.getInstance(), LOG, errMsg)) {
                    break;
                }
            }
            retry++;
        }
        throw new AtlasBaseException(errMsg);
    }

    /**
     * Returns null when resume is off or no token was stored, which makes the listing begin at the
     * start of the prefix.
     */
    private String getNextTokenForObjectExtraction(String bucketName, String prefix) {
        String ret = null;
        if (extractorContext.isResumeFromProgressFileNeeded()) {
            ret = extractorContext.getPropertyFromProgressFile(bucketName + prefix + PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE);
        }
        return ret;
    }

    /**
     * Delegates the include decision for the bucket and full key to the context.
     */
    private boolean isEntityCreationNeeded(String bucketName, S3Object object) {
        return extractorContext.doesKeyNeedExtraction(bucketName, object.key());
    }

    private boolean isDirectlyInsideBucket(S3Object s3Object, AtlasAwsS3Entity lastContainerEntity){
        boolean isInsideBucket = true;
        String directoryKey = getDirectory(s3Object);
        if(!directoryKey.isEmpty()){
            // Prefix match on the container name: a key whose directory starts with that name is
            // treated as under it.
            isInsideBucket = !directoryKey.startsWith(lastContainerEntity.name());
        }
        return isInsideBucket;
    }

    /**
     * Returns a key's parent directory with its trailing delimiter: "a/b/c.txt" gives "a/b/"; the
     * directory key "a/b/" is first chopped to "a/b" and gives "a/"; a key without a delimiter
     * gives "" because lastIndexOf returns -1.
     */
    private String getDirectory(S3Object s3Object) {
        String objectKey = s3Object.key();
        if (isS3Directory(s3Object)) {
            objectKey = removeLastPrefixDelimiterFromDirectory(objectKey);
        }
        int lastPrefixDelimiterPos = objectKey.lastIndexOf(extractorContext.getPrefixDelimiter());
        return objectKey.substring(0, lastPrefixDelimiterPos + 1);
    }

    private boolean isS3Directory(S3Object s3Object) {
        return s3Object.key().endsWith(extractorContext.getPrefixDelimiter());
    }

    /**
     * StringUtils.chop removes exactly one character, so this strips the delimiter only when it is
     * a single character such as "/".
     */
    private String removeLastPrefixDelimiterFromDirectory(String directoryPath) {
        return StringUtils.chop(directoryPath);
    }

    /**
     * Recursively creates one directory level per call until the container reaches the key's
     * parent. For key "a/b/c.txt" under bucket "mybucket", the parent is "a/b/" and level "a/" is
     * created first; with a container named "a/", the next level is "a/" + "b/" = "a/b/"; with a
     * container named "a/b/", nothing remains and that container is returned.
     */
    private AtlasAwsS3Entity createDirectoryHierarchyAtAtlas(String bucketName, S3Object s3Object, AtlasAwsS3Entity lastContainerEntity) throws AtlasBaseException {
        String directoriesToBeCreated = getDirectory(s3Object);
        if (!StringUtils.isEmpty(directoriesToBeCreated)) {
            String directory = getRemainingDirectoryNeedsTobeCreated(directoriesToBeCreated, lastContainerEntity.name());
            String directoryKey;
            if (!StringUtils.isEmpty(directory)) {
                // When the key begins with the container's name, the new level is appended to that
                // name to form its full key; otherwise the level alone is used, as for the first
                // level under a bucket.
                directoryKey = s3Object.key().startsWith(lastContainerEntity.name())  ? lastContainerEntity.name() + directory : directory;
                // The synthetic directory object takes its owner and last-modified time from the
                // key that implies it.
                S3Object s3DirectoryObject = S3Object.builder().key(directoryKey).owner(s3Object.owner()).lastModified(s3Object.lastModified()).build();
                lastContainerEntity = createAwsS3DirectoryAtAtlas(bucketName, s3DirectoryObject, lastContainerEntity);
                lastContainerEntity = createDirectoryHierarchyAtAtlas(bucketName, s3Object, lastContainerEntity);
            }
        }
        return lastContainerEntity;
    }

    /**
     * Returns the next single level after the part already created, delimiter included: ("a/b/",
     * "a/") gives "b/", while ("a/b/", "a/b/") gives "" because indexOf returns -1, making the end
     * position 0, which is not past the start. An empty or non-matching created part starts the
     * search at 0.
     */
    private String getRemainingDirectoryNeedsTobeCreated(String directoryKey, String directoryAlreadyCreated) {
        int positionAfterAlreadyCreatedDirectory = 0;
        if (!StringUtils.isEmpty(directoryAlreadyCreated) && directoryKey.startsWith(directoryAlreadyCreated)) {
            positionAfterAlreadyCreatedDirectory = directoryAlreadyCreated.length();
        }
        int positionTillNextDelimiter = (directoryKey.indexOf(extractorContext.getPrefixDelimiter(), positionAfterAlreadyCreatedDirectory)) + 1;
        String directoryToBeCreated = "";
        if (positionTillNextDelimiter > positionAfterAlreadyCreatedDirectory) {
            directoryToBeCreated = directoryKey.substring(positionAfterAlreadyCreatedDirectory, positionTillNextDelimiter);
        }
        return directoryToBeCreated;
    }

    /**
     * Tags and HEAD metadata may each be null when their requests fail; the entity is linked to
     * its container before publishing, so the create event carries the relationship.
     */
    private AtlasAwsS3Entity createAwsS3ObjectAtAtlas(String bucketName, S3Object s3Object, AtlasAwsS3Entity containerEntity) throws AtlasBaseException {
        try {
            List<Tag> tag = getAwsS3ObjectTags(bucketName, s3Object.key());
            HeadObjectResponse headObjectResponse = getObjectMoreInfo(bucketName, s3Object);
            AtlasAwsS3Entity s3Entity = new AtlasAwsS3ObjectEntity(extractorContext, bucketName, s3Object, tag, headObjectResponse);
            linkAtlasAwsS3ContainerToContained(containerEntity.getAtlasEntity(), s3Entity.getAtlasEntity());
            publishCreateObjectToAtlas(s3Entity);
            return s3Entity;
        } catch (IllegalArgumentException | AtlasBaseException e) {
            LOG.error("Exception occurred while creating an S3 Object entity: " + e.getMessage());
            throw new AtlasBaseException("Exception occurred while creating an S3 Object entity: " + e.getMessage());
        }
    }

    /**
     * Returns null when S3 answers with a service error; client-side SDK errors are not caught
     * here.
     */
    private List<Tag> getAwsS3ObjectTags(String bucketName, String objectKey) throws AtlasBaseException {
        List<Tag> ret = null;
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        GetObjectTaggingRequest getTaggingRequest = GetObjectTaggingRequest.builder().bucket(bucketName).key(objectKey).build();
        try {
            GetObjectTaggingResponse objectTaggingResponse = s3Client.getObjectTagging(getTaggingRequest);
            ret = objectTaggingResponse.tagSet();
        } catch (AwsServiceException e) {
            LOG.info("No Tag information found for object [{}]: {}", objectKey, e.getMessage());
        }
        return ret;
    }

    /**
     * Unlike plain objects, directories are created without tags; the returned entity becomes the
     * container for keys below it.
     */
    private AtlasAwsS3Entity createAwsS3DirectoryAtAtlas(String bucketName, S3Object s3Object, AtlasAwsS3Entity containerEntity) throws AtlasBaseException {
        try {
            HeadObjectResponse headObjectResponse = getObjectMoreInfo(bucketName, s3Object);
            AtlasAwsS3Entity s3Entity = new AtlasAwsS3DirectoryEntity(extractorContext, bucketName, s3Object, headObjectResponse);
            linkAtlasAwsS3ContainerToContained(containerEntity.getAtlasEntity(), s3Entity.getAtlasEntity());
            publishCreateObjectToAtlas(s3Entity);
            return s3Entity;
        } catch (IllegalArgumentException | AtlasBaseException e) {
            LOG.error("Exception occurred while creating an S3 directory entity: " + e.getMessage());
            throw new AtlasBaseException("Exception occurred while creating an S3 directory entity: " + e.getMessage());
        }
    }

    /**
     * Sets the contained entity's "container" relationship attribute to an id of the container
     * under the aws_s3_v2_container_contained relationship. The container's own AtlasEntity is
     * changed, so its guid remains null for every later link to it.
     */
    private void linkAtlasAwsS3ContainerToContained(AtlasEntity containerAtlasEntity, AtlasEntity containedAtlasEntity) {
        containerAtlasEntity.setGuid(null); // reference the container without its guid
        AtlasObjectId containerEntityId = AtlasTypeUtil.getObjectId(containerAtlasEntity);
        AtlasRelatedObjectId relatedObjectId = new AtlasRelatedObjectId(containerEntityId, AWS_S3_RELATIONSHIP_DEF);
        containedAtlasEntity.setRelationshipAttribute(CONTAINER_END_DEF, relatedObjectId);
    }

    /**
     * A null token is written both for the last page of a listing and after a prefix completes.
     */
    private void writeNextTokenToProgressFile(String bucketName, String prefix, String nextToken) {
        extractorContext.writePropertyToProgressFile(bucketName + prefix + PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE, nextToken);
    }

}
