/*
 * Builds the Atlas entity for one blob listed in a container. The entity type is a plain blob by
 * default, or whatever type a subclass passes, such as directory. The constructor checks the
 * parent name and blob, stores them, then builds the entity once. Qualified name, name and prefix
 * are all derived from the blob's path using the context's prefix delimiter. Optional service
 * properties are copied only when the item carries them, with timestamps turned into epoch
 * milliseconds.
 */
package org.apache.atlas.adls.bridge.models;

import com.azure.storage.blob.models.BlobItem;

import java.util.Objects;

import org.apache.atlas.adls.bridge.ADLSDataTypes;
import org.apache.atlas.adls.bridge.ADLSHook;
import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.adls.extractors.Constants;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class around {@link BlobItem} to construct {@link AtlasEntity} for ADLS Gen2 Blob.
 */
public class AtlasADLSBlobEntity implements AtlasADLSEntity {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasADLSBlobEntity.class);


    private static final String PROPERTY_LAST_MODIFICATION_TIME = "lastModifiedTime";
    private static final String PROPERTY_CREATION_TIME = "creationTime";
    private static final String PROPERTY_ETAG = "eTag";
    private static final String PROPERTY_CONTENT_LENGTH = "contentLength";
    private static final String PROPERTY_CONTENT_TYPE = "contentType";
    private static final String PROPERTY_CONTENT_MD5 = "contentMd5";
    private static final String PROPERTY_CONTENT_ENCODING = "contentEncoding";
    private static final String PROPERTY_CONTENT_DISPOSITION = "contentDisposition";
    private static final String PROPERTY_CACHE_CONTROL = "cacheControl";
    private static final String PROPERTY_BLOB_TYPE = "type";
    private static final String PROPERTY_ACCESS_TIER = "accessTier";
    private static final String PROPERTY_REMAINING_RETENTION = "remainingRetentionDays";
    private static final String PROPERTY_PREFIX = "prefix";
    private static final String PROPERTY_ADDITIONAL = "additionalProperties";

    private final ADLSExtractorContext extractorContext;
    /**
     * Parent identifier supplied by the caller. It is returned as the parent name and, lowercased,
     * forms the first part of the qualified name.
     */
    private final String containerAndStorageAccountName;
    private final BlobItem blobItem;
    private final AtlasEntity entity;
    /**
     * Atlas type name given to the entity; the four-argument constructor lets subclasses choose
     * it.
     */
    private final String entityType;

    public AtlasADLSBlobEntity(ADLSExtractorContext extractorContext, String containerAndStorageAccountName, BlobItem blobItem) {
        // Defaults to the plain blob entity type.
        this(extractorContext, containerAndStorageAccountName, blobItem, ADLSDataTypes.ADLS_GEN2_BLOB.getEntityType());
    }

    public AtlasADLSBlobEntity(ADLSExtractorContext extractorContext, String containerAndStorageAccountName, BlobItem blobItem, String entityType) {
        // An empty parent name, or a blob without a name, is rejected here because both feed into
        // the qualified name.
        if(StringUtils.isEmpty(containerAndStorageAccountName)) {
            String msg = "Illegal Azure Data Lake Storage container received.";
            throw new IllegalArgumentException(msg);
        }

        if(blobItem == null || StringUtils.isEmpty(blobItem.getName())) {
            String msg = "Illegal Azure Data Lake Storage Blob received.";
            throw new IllegalArgumentException(msg);
        }

        this.containerAndStorageAccountName = containerAndStorageAccountName;
        this.extractorContext = extractorContext;
        this.blobItem = blobItem;
        this.entityType = entityType;
        // Called from the constructor, so an override of constructAtlasEntity runs before any
        // subclass fields are assigned and can rely only on the fields set above.
        this.entity = constructAtlasEntity();
    }

    @Override
    public String getQualifiedName() {
        String fileSystemScheme = extractorContext.getFileSystemScheme().toLowerCase();
        String containerAndStorageAcctName = containerAndStorageAccountName.toLowerCase();
        String prefixDelimiter = extractorContext.getPrefixDelimiter();
        String metadataNamespace = getMetadataNamespace();

        return fileSystemScheme + SCHEME_SEPARATOR  + containerAndStorageAcctName  + prefixDelimiter + getPrefix() +
                QNAME_SEP_METADATA_NAMESPACE + metadataNamespace;
    }

    private String getMetadataNamespace() {
        // Same fallback as the account wrapper: "primary" when no hook instance exists.
        return ADLSHook.getInstance() != null ? ADLSHook.getInstance().getMetadataNamespace() : DEFAULT_METADATA_NAMESPACE;
    }

    @Override
    public String name() {
        String name = blobItem.getName();
        // A blob flagged as a directory in its metadata but lacking a trailing delimiter gets one
        // appended; with "/" as delimiter, "dir" becomes "dir/". Names that already end in the
        // delimiter are left unchanged.
        if(isDirectory(name)) {
            name = name + extractorContext.getPrefixDelimiter();
        }
        return name;
    }

    @Override
    public String getParentName() {
        // Returns the caller-supplied identifier unchanged, without lowercasing.
        return containerAndStorageAccountName;
    }

    @Override
    public AtlasEntity getEntity() {
        return entity;
    }

    @Override
    public AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo() {
        return new AtlasEntitiesWithExtInfo(getEntity());
    }

    protected AtlasEntity constructAtlasEntity() {

        AtlasEntity entity = new AtlasEntity(this.entityType);

        entity.setAttribute(PROPERTY_QUALIFIED_NAME, getQualifiedName());
        // The name attribute holds only the last path segment, whereas the prefix attribute keeps
        // the full path.
        entity.setAttribute(PROPERTY_NAME, getEntityName(blobItem.getName()));
        entity.setAttribute(PROPERTY_PREFIX, getPrefix());

        if(blobItem.getProperties() != null) {
            //those properties are optional
            entity.setAttribute(PROPERTY_LAST_MODIFICATION_TIME, getLastModifiedTime());
            entity.setAttribute(PROPERTY_CREATION_TIME, getCreationTime());
            entity.setAttribute(PROPERTY_ETAG, blobItem.getProperties().getETag());
            entity.setAttribute(PROPERTY_CONTENT_LENGTH, blobItem.getProperties().getContentLength());
            entity.setAttribute(PROPERTY_CONTENT_TYPE, blobItem.getProperties().getContentType());
            entity.setAttribute(PROPERTY_CONTENT_MD5, blobItem.getProperties().getContentMd5());
            entity.setAttribute(PROPERTY_CONTENT_ENCODING, blobItem.getProperties().getContentEncoding());
            entity.setAttribute(PROPERTY_CONTENT_DISPOSITION, blobItem.getProperties().getContentDisposition());
            entity.setAttribute(PROPERTY_CACHE_CONTROL, blobItem.getProperties().getCacheControl());
            // Objects.toString with a null default stores null, not the text "null", when blob
            // type or access tier is absent.
            entity.setAttribute(PROPERTY_BLOB_TYPE, Objects.toString(blobItem.getProperties().getBlobType(), null));
            entity.setAttribute(PROPERTY_ACCESS_TIER, Objects.toString(blobItem.getProperties().getAccessTier(), null));
            entity.setAttribute(PROPERTY_REMAINING_RETENTION, blobItem.getProperties().getRemainingRetentionDays());
            // The blob's user metadata map is stored as the additional properties attribute.
            entity.setAttribute(PROPERTY_ADDITIONAL, blobItem.getMetadata());
        }

        // The guard keeps the extra name and qualified-name computations out of runs where debug
        // logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("Constructed Atlas entity with name {} and qualified name {}", getEntityName(blobItem.getName()), getQualifiedName());
        }

        return entity;
    }

    private boolean isDirectory(String name) {
        // True only when the directory metadata key is present with the value "true" (any case)
        // and the name does not already end in the delimiter.
        return MapUtils.isNotEmpty(blobItem.getMetadata()) &&
                blobItem.getMetadata().containsKey(Constants.IS_DIRECTORY_METADATA_KEY) &&
                blobItem.getMetadata().get(Constants.IS_DIRECTORY_METADATA_KEY).equalsIgnoreCase(Boolean.TRUE.toString()) &&
                !doesBlobKeyEndsWithDirectorySeparator(name);
    }


    private Long getLastModifiedTime() {
        // Converts the service timestamp to epoch milliseconds, or yields null when it is absent.
        return blobItem.getProperties().getLastModified() != null ? blobItem.getProperties().getLastModified().toInstant().toEpochMilli() : null;
    }

    private Long getCreationTime() {
        return blobItem.getProperties().getCreationTime() != null ? blobItem.getProperties().getCreationTime().toInstant().toEpochMilli() : null;
    }
    /**
     * Returns the final path segment without a trailing delimiter. With "/": "a/b/c/" gives end
     * index 4, lastIndexOf returns 3, result "c"; "a/b.txt" gives "b.txt"; "file" has no
     * separator, so lastIndexOf returns -1 and the whole string comes back. Blank input is
     * returned as is.
     */
    private String getEntityName(String blobPath) {
        String ret = blobPath;
        if(StringUtils.isNotBlank(blobPath)) {
            int endPosWithoutLastDirectorySeparator = blobPath.length() - 1;
            if(doesBlobKeyEndsWithDirectorySeparator(blobPath)) {
                endPosWithoutLastDirectorySeparator--;
            }

            int nextDirectorySeparatorPositionFromLast = blobPath.lastIndexOf(extractorContext.getPrefixDelimiter(), endPosWithoutLastDirectorySeparator);
            ret = blobPath.substring(nextDirectorySeparatorPositionFromLast + 1, endPosWithoutLastDirectorySeparator + 1);
        }
        return ret;
    }

    private String getPrefix() {
        String prefix = blobItem.getName();

        //Remove the trailing separator from the prefix
        if(doesBlobKeyEndsWithDirectorySeparator(prefix)) {
            // chop drops exactly one final character.
            prefix = StringUtils.chop(prefix);
        }
        return prefix;
    }

    private boolean doesBlobKeyEndsWithDirectorySeparator(String blobName) {
        return blobName.endsWith(extractorContext.getPrefixDelimiter());
    }
}
