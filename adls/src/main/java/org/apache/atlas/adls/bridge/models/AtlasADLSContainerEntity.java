/*
 * Wraps a blob container client and builds, once in the constructor, the Atlas entity that
 * describes that container. The constructor validates the client, stores it with the extractor
 * context, and then calls constructAtlasEntity, which reads the qualified name, the name and
 * several service-side properties. The getters only return that stored entity or strings derived
 * from the client. The name and parent name link the container to its account on one side and to
 * its blobs on the other.
 */
package org.apache.atlas.adls.bridge.models;

import com.azure.storage.blob.BlobContainerClient;

import org.apache.atlas.adls.bridge.ADLSDataTypes;
import org.apache.atlas.adls.bridge.ADLSHook;
import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.adls.extractors.Constants;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class around {@link BlobContainerClient} to construct {@link AtlasEntity} for ADLS Gen2 Containers.
 */
public class AtlasADLSContainerEntity implements AtlasADLSEntity {
    private static final Logger LOG =
            LoggerFactory.getLogger(AtlasADLSContainerEntity.class);

    /**
     * The key says creation time, but the value stored under it is the container's last-modified
     * time.
     */
    private static final String PROPERTY_CREATION_TIME = "lastModifiedTime";
    private static final String PROPERTY_ETAG = "eTag";
    private static final String PROPERTY_ADDITIONAL_PROPERTIES = "additionalProperties";
    private static final String PROPERTY_PUBLIC_ACCESS = "publicAccess";

    private final BlobContainerClient blobContainerClient;
    private final AtlasEntity entity;
    private final ADLSExtractorContext extractorContext;

    /**
     * extractorContext is not checked here, so a null one fails in getQualifiedName while the
     * entity is being built.
     */
    public AtlasADLSContainerEntity(ADLSExtractorContext extractorContext, BlobContainerClient blobContainerClient) {
        if(isInvalidContainer(blobContainerClient)) {
            String msg = "Illegal container received.";
            throw new IllegalArgumentException(msg);
        }

        this.extractorContext = extractorContext;
        this.blobContainerClient = blobContainerClient;
        this.entity = constructAtlasEntity();
    }

    @Override
    public String getQualifiedName() {
        // Scheme, container and account are all lowercased, so clients that differ only in case
        // produce the same qualified name.
        String fileSystemScheme = extractorContext.getFileSystemScheme().toLowerCase();
        String blobContainerName = blobContainerClient.getBlobContainerName().toLowerCase();
        String accountName = blobContainerClient.getAccountName().toLowerCase();
        String metadataNamespace = ADLSHook.getInstance() != null ? ADLSHook.getInstance().getMetadataNamespace() : DEFAULT_METADATA_NAMESPACE;

        // Container and account are joined with the same separator that precedes the namespace,
        // giving scheme, separator, container, separator, account, separator, namespace.
        return fileSystemScheme + SCHEME_SEPARATOR  + blobContainerName + QNAME_SEP_METADATA_NAMESPACE + accountName  + QNAME_SEP_METADATA_NAMESPACE + metadataNamespace;
    }

    @Override
    public String name() {
        // Has the same container, delimiter, account form as the string the blob wrapper takes as
        // its parent name.
        return blobContainerClient.getBlobContainerName() + Constants.DEFAULT_CONTAINER_ACCOUNT_DELIMITER+ blobContainerClient.getAccountName();
    }

    @Override
    public String getParentName() {
        // Returns the raw account name, which is the value the account wrapper stores as its name
        // attribute.
        return blobContainerClient.getAccountName();
    }

    @Override
    public AtlasEntity getEntity() {
        return entity;
    }

    @Override
    public AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo() {
        // Each call creates a new wrapper, but every wrapper holds the same stored entity
        // instance.
        return new AtlasEntitiesWithExtInfo(getEntity());
    }

    private boolean isInvalidContainer(BlobContainerClient blobContainerClient) {
        // The properties check may fetch from the service, and a failure there propagates out of
        // the constructor.
        return blobContainerClient == null //blob container not provided
                || StringUtils.isEmpty(blobContainerClient.getBlobContainerName()) //blob container name not provided
                || blobContainerClient.getProperties() == null; //blob container properties not provided
    }

    private AtlasEntity constructAtlasEntity() {

        AtlasEntity entity = new AtlasEntity(ADLSDataTypes.ADLS_GEN2_CONTAINER.getEntityType());

        entity.setAttribute(PROPERTY_QUALIFIED_NAME, getQualifiedName());
        entity.setAttribute(PROPERTY_NAME, blobContainerClient.getBlobContainerName());

        //those properties are optional
        if(blobContainerClient.getBlobContainerUrl() != null) {
            // Optional attributes are set only when non-null, so an absent value leaves the key
            // unset rather than storing null.
            entity.setAttribute(PROPERTY_URL, blobContainerClient.getBlobContainerUrl());
        }

        // Each getProperties call here may make its own request, so these four checks can read
        // from different responses.
        if(blobContainerClient.getProperties().getLastModified() != null) {
            // Stored as epoch milliseconds, the same unit the blob entity uses.
            entity.setAttribute(PROPERTY_CREATION_TIME, blobContainerClient.getProperties().getLastModified().toInstant().toEpochMilli());
        }

        if(blobContainerClient.getProperties().getETag() != null) {
            entity.setAttribute(PROPERTY_ETAG, blobContainerClient.getProperties().getETag());
        }

        if(blobContainerClient.getProperties().getBlobPublicAccess() != null) {
            entity.setAttribute(PROPERTY_PUBLIC_ACCESS, blobContainerClient.getProperties().getBlobPublicAccess());
        }

        if(blobContainerClient.getProperties().getMetadata() != null) {
            entity.setAttribute(PROPERTY_ADDITIONAL_PROPERTIES, blobContainerClient.getProperties().getMetadata());
        }

        if(LOG.isDebugEnabled()) {
            // getQualifiedName is computed a second time here, only when debug logging is on.
            LOG.debug("Constructed Atlas entity with name {} and qualified name {}", blobContainerClient.getBlobContainerName(), getQualifiedName());
        }
        return entity;
    }
}
