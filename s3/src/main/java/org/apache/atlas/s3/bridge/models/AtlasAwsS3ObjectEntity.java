/*
 * Wraps one S3 object key from a bucket listing and builds its Atlas entity once, in the
 * constructor. If a head-object response is given, its last-modified time, size and eTag replace
 * the listing values, and its server-side encryption sets the encryption attribute. The entity
 * type is chosen by the caller. For the directory type, an extra objectPrefix attribute holds the
 * parent path. Name and path helpers split the key on the extractor context's prefix delimiter to
 * find the last segment and the parent directory.
 */
package org.apache.atlas.s3.bridge.models;

import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.s3.bridge.AwsS3DataTypes;
import org.apache.atlas.s3.bridge.AwsS3Hook;
import org.apache.atlas.s3.extractors.ExtractorContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;

public class AtlasAwsS3ObjectEntity implements AtlasAwsS3Entity {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasAwsS3BucketEntity.class);

    private static final String PROPERTY_BUCKET_NAME                = "bucketName";
    private static final String PROPERTY_ETAG                       = "eTag";
    private static final String PROPERTY_SIZE                       = "size";
    private static final String PROPERTY_STORAGE_CLASS              = "storageClass";
    private static final String PROPERTY_LAST_MODIFICATION_TIME     = "lastModifiedTime";
    /**
     * Set only for the directory entity type.
     */
    private static final String PROPERTY_OBJECT_PREFIX              = "objectPrefix";

     private final ExtractorContext extractorContext;
     private final String           bucketName;
     private final S3Object         s3Object;
     private final AtlasEntity      entity;
     private final String           entityType;
     private final List<Tag>        objectTags;
     private final String           encryption;

    /**
     * Builds a plain object entity. Note that this constructor takes tags before the head
     * response, while the full constructor takes them in the other order.
     */
    public AtlasAwsS3ObjectEntity(ExtractorContext extractorContext, String bucketName, S3Object s3Object, List<Tag> objectTags,  HeadObjectResponse headObjectResponse) throws AtlasBaseException {
        this(extractorContext, bucketName,s3Object,  headObjectResponse , objectTags, AwsS3DataTypes.AWS_S3_OBJECT.getEntityType());
    }

    /**
     * Throws IllegalArgumentException for an empty bucket name or a null or empty object key. The
     * merged S3Object and the encryption value must be set before constructAtlasEntity runs last,
     * because it reads them. A subclass override of constructAtlasEntity would run before that
     * subclass's own fields are set.
     */
    public AtlasAwsS3ObjectEntity(ExtractorContext extractorContext, String bucketName, S3Object s3Object, HeadObjectResponse headObjectResponse, List<Tag> objectTags, String entityType) throws AtlasBaseException {
        if(StringUtils.isEmpty(bucketName)) {
            String msg = "Illegal S3 Bucket received.";
            throw new IllegalArgumentException(msg);
        }

        if(s3Object == null || StringUtils.isEmpty(s3Object.key())) {
            String msg = "Illegal S3 Object received.";
            throw new IllegalArgumentException(msg);
        }

        this.bucketName         = bucketName;
        this.extractorContext   = extractorContext;
        this.s3Object           = getUpdatedS3ObjectFromHeadObject(s3Object, headObjectResponse);
        this.entityType         = entityType;
        this.objectTags         = objectTags;

        if (headObjectResponse != null) {
            // Null when there is no head response or it carries no server-side encryption;
            // otherwise it is the enum's string form.
            this.encryption = headObjectResponse.serverSideEncryption() != null ? headObjectResponse.serverSideEncryption().toString() : null;
        } else {
            this.encryption = null;
        }

        this.entity             = constructAtlasEntity();
    }

    @Override
    public String getQualifiedName(){
        return new StringBuilder(extractorContext.getFileSystemScheme().toLowerCase())
                .append(SCHEME_SEPARATOR)
                .append(bucketName)
                .append(extractorContext.getPrefixDelimiter())
                .append(s3Object.key())
                .append(QNAME_SEP_METADATA_NAMESPACE)
                .append(AwsS3Hook.getInstance() != null ?
                        AwsS3Hook.getInstance().getMetadataNamespace() :
                        DEFAULT_METADATA_NAMESPACE)
                .toString();
    }

    /**
     * Returns the full key, while the entity's name attribute holds only the last path segment.
     */
    @Override
    public String name(){
        return s3Object.key();
    }

    @Override
    public AtlasEntity getAtlasEntity(){
        return entity;
    }

    @Override
    public AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo(){
        AtlasEntitiesWithExtInfo entitiesWithExtInfo = new AtlasEntitiesWithExtInfo();
        entitiesWithExtInfo.addEntity(getAtlasEntity());
        return entitiesWithExtInfo;
    }

    /**
     * Because s3Object was merged earlier, last-modified time, size and eTag reflect the head
     * response when there was one.
     */
    protected AtlasEntity constructAtlasEntity() throws AtlasBaseException {
        AtlasEntity atlasEntity = new AtlasEntity(entityType);
        atlasEntity.setAttribute(PROPERTY_QUALIFIED_NAME, getQualifiedName());
        atlasEntity.setAttribute(PROPERTY_NAME, getEntityName(s3Object.key()));
        atlasEntity.setAttribute(PROPERTY_BUCKET_NAME, bucketName);
        atlasEntity.setAttribute(PROPERTY_REGION, extractorContext.getAWSRegion().toString());
        atlasEntity.setAttribute(PROPERTY_LAST_MODIFICATION_TIME, s3Object.lastModified() != null ? s3Object.lastModified().toEpochMilli() : null);
        // Strips the quote characters around the eTag, so "\"abc\"" becomes "abc".
        atlasEntity.setAttribute(PROPERTY_ETAG, s3Object.eTag() != null ? s3Object.eTag().replace("\"", "") : null);
        atlasEntity.setAttribute(PROPERTY_SIZE, s3Object.size());
        atlasEntity.setAttribute(PROPERTY_ENCRYPTION, encryption);
        atlasEntity.setAttribute(PROPERTY_STORAGE_CLASS, s3Object.storageClass() != null ? s3Object.storageClass().toString() : null);
        atlasEntity.setAttribute(PROPERTY_AWS_TAG, convertToAtlasAwsTags(objectTags));
        // A missing owner gives empty strings, not null, for both owner attributes.
        atlasEntity.setAttribute(PROPERTY_OWNER_NAME, s3Object.owner() == null ? "" :  s3Object.owner().displayName());
        atlasEntity.setAttribute(PROPERTY_OWNER_ID, s3Object.owner() == null ? "" : s3Object.owner().id());

        // Example: key "logs/app/" has parent "logs/", giving objectPrefix "/logs/". A top-level
        // key "logs/" gives just "/".
        if (isS3DirectoryEntityType()) {
            atlasEntity.setAttribute(PROPERTY_OBJECT_PREFIX, extractorContext.getPrefixDelimiter() + getParentDirectory());

        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructed Atlas entity with name {} and qualified name {}", getEntityName(s3Object.key()), getQualifiedName());
        }

        return atlasEntity;
    }

    /**
     * Builds a copy rather than changing the listing object. Only lastModified, size and eTag are
     * replaced, and a null head value replaces the listing value with null. Other fields, such as
     * storage class and owner, stay as they were in the listing.
     */
    private S3Object getUpdatedS3ObjectFromHeadObject(S3Object s3Object, HeadObjectResponse headObjectResponse) {
        S3Object ret = s3Object;
        if (headObjectResponse != null) {
            ret = s3Object.toBuilder().copy()
                    .lastModified(headObjectResponse.lastModified())
                    .size(headObjectResponse.contentLength())
                    .eTag(headObjectResponse.eTag())
                    .build();
        }

        return ret ;
    }

    private boolean isS3DirectoryEntityType() {
        return entityType.equalsIgnoreCase(AwsS3DataTypes.AWS_S3_DIRECTORY.getEntityType());
    }

    /**
     * Returns the last path segment without its trailing delimiter. Example with "/":
     * "logs/app/part.csv" has end index 16, the last "/" is at 8, so the result is substring(9,17)
     * = "part.csv". "logs/app/" moves its end index from 8 to 7, finds "/" at 4, and gives "app".
     * A key with no delimiter is returned whole.
     */
    private String getEntityName(String objectKey) throws AtlasBaseException{
        if(StringUtils.isEmpty(objectKey)) {
            throw new AtlasBaseException("Invalid Aws S3 Object key.");
        }

        int endPosWithoutLastDirectorySeparator = objectKey.length() - 1;

        if (doesObjectKeyEndsWithDirectorySeparator(objectKey)) {
            // Steps back one character to skip a trailing delimiter.
            endPosWithoutLastDirectorySeparator--;
        }

        int nextDirectorySeparatorPositionFromLast = objectKey.lastIndexOf(extractorContext.getPrefixDelimiter(), endPosWithoutLastDirectorySeparator);
        return objectKey.substring(nextDirectorySeparatorPositionFromLast + 1, endPosWithoutLastDirectorySeparator + 1);
    }

    /**
     * Returns the key up to and including the delimiter before the last segment. Example:
     * "logs/app/" becomes "logs/app", whose last "/" is at 4, giving "logs/". A key with no
     * delimiter gives "".
     */
    private String getParentDirectory() {
        String objectKey = s3Object.key();

        if (doesObjectKeyEndsWithDirectorySeparator(objectKey)) {
            objectKey = removeLastPrefixDelimiterFromDirectory(objectKey);
        }

        int lastPrefixDelimiterPos = objectKey.lastIndexOf(extractorContext.getPrefixDelimiter());

        return objectKey.substring(0, lastPrefixDelimiterPos + 1);
    }

    private boolean doesObjectKeyEndsWithDirectorySeparator(String objectKey) {
        return objectKey.endsWith( extractorContext.getPrefixDelimiter());
    }

    /**
     * StringUtils.chop removes the last character; a trailing "\r\n" is removed as one unit.
     */
    private String removeLastPrefixDelimiterFromDirectory(String directoryPath) {
        return StringUtils.chop(directoryPath);
    }
}
