/*
 * Builds one Atlas entity describing the storage account behind a blob container client. The
 * constructor validates the client and then builds the entity once. The qualified name combines
 * the context's file-system scheme, the lowercased account name and the hook's metadata namespace.
 * Account kind and SKU are fetched from the service using the context's per-call timeout, and fall
 * back to empty strings when that lookup returns nothing.
 */
package org.apache.atlas.adls.bridge.models;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.StorageAccountInfo;

import java.time.Duration;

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
 * A wrapper class around {@link BlobContainerClient} to construct {@link AtlasEntity} for ADLS Gen2 Storage Accounts.
 */
public class AtlasADLSAccountEntity implements AtlasADLSEntity {
    private static final Logger LOG =
            LoggerFactory.getLogger(AtlasADLSAccountEntity.class);

    private static final String PROPERTY_ACCOUNT_KIND = "accountKind";
    private static final String PROPERTY_SKU_NAME = "skuName";

    private final BlobContainerClient blobContainerClient;
    private final AtlasEntity entity;
    private final ADLSExtractorContext extractorContext;
    private final Duration timeout;

    public AtlasADLSAccountEntity(ADLSExtractorContext extractorContext, BlobContainerClient blobContainerClient) {
        // The timeout is read before validation, so a null extractor context fails here, before
        // the account check runs.
        this.timeout = extractorContext.getTimeoutInSecPerCall();

        // Rejects a null client, or one whose account name is null or empty; later code calls
        // getAccountName without checking it again.
        if(isInvalidAccount(blobContainerClient)) {
            String msg = "Illegal Account received.";
            throw new IllegalArgumentException(msg);
        }

        this.extractorContext = extractorContext;
        this.blobContainerClient = blobContainerClient;
        // Built last because constructAtlasEntity reads the context and client fields assigned
        // just above.
        this.entity = constructAtlasEntity();
    }

    @Override
    public String getQualifiedName() {
        String fileSystemScheme = extractorContext.getFileSystemScheme().toLowerCase();
        String accountName = blobContainerClient.getAccountName().toLowerCase();
        // Uses "primary" as the namespace when no hook instance exists.
        String metadataNamespace = ADLSHook.getInstance() != null ? ADLSHook.getInstance().getMetadataNamespace() : DEFAULT_METADATA_NAMESPACE;

        return fileSystemScheme + SCHEME_SEPARATOR  + accountName + QNAME_SEP_METADATA_NAMESPACE + metadataNamespace;
    }

    @Override
    public String name() {
        String blobContainerName = blobContainerClient.getBlobContainerName();
        String accountName = blobContainerClient.getAccountName();
        // Joins the container and account names with the shared delimiter and keeps their case,
        // unlike the qualified name.
        return blobContainerName + Constants.DEFAULT_CONTAINER_ACCOUNT_DELIMITER+ accountName;
    }

    @Override
    public String getParentName() {
        // Accounts report no parent; the empty string is returned in its place.
        return "";
    }

    @Override
    public AtlasEntity getEntity() {
        return entity;
    }

    @Override
    public AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo() {
        // Wraps the single entity built in the constructor; no referred entities are added.
        return new AtlasEntitiesWithExtInfo(getEntity());
    }

    private boolean isInvalidAccount(BlobContainerClient blobContainerClient) {
        return blobContainerClient == null //blob container not provided
                || StringUtils.isEmpty(blobContainerClient.getAccountName()); //account name not provided
    }

    private AtlasEntity constructAtlasEntity() {

        AtlasEntity entity = new AtlasEntity(ADLSDataTypes.ADLS_GEN2_ACCOUNT.getEntityType());

        entity.setAttribute(PROPERTY_QUALIFIED_NAME, getQualifiedName());
        // The name attribute keeps the raw account name, while the qualified name is lowercased.
        entity.setAttribute(PROPERTY_NAME, blobContainerClient.getAccountName());
        
        // Each of these two calls sends its own account-info request with the same timeout.
        entity.setAttribute(PROPERTY_ACCOUNT_KIND, getAccountKind()); //possible values in enum
        entity.setAttribute(PROPERTY_SKU_NAME, getSKUName()); //possible values in enum
        
        if(LOG.isDebugEnabled()) {
            LOG.debug("Constructed Atlas entity with name {} and qualified name {}", blobContainerClient.getBlobContainerName(), getQualifiedName());
        }

        return entity;
    }

    private String getAccountKind() {
        String ret = StringUtils.EMPTY;

        StorageAccountInfo accountInfo = getStorageAccountInfo();
        if(accountInfo != null) {
            ret = accountInfo.getAccountKind().toString();
        }

        return ret;
    }

    private String getSKUName() {
        String ret = StringUtils.EMPTY;

        StorageAccountInfo accountInfo = getStorageAccountInfo();
        if(accountInfo != null) {
            ret = accountInfo.getSkuName().toString();
        }

        return ret;
    }

    private StorageAccountInfo getStorageAccountInfo() {

        StorageAccountInfo ret = null;

        try {
            // Any exception, including a timeout, is logged at debug level and leaves the result
            // null. The caller then stores an empty string instead of aborting construction.
            ret = blobContainerClient.getAccountInfo(timeout);
        } catch (Exception e) {
            LOG.debug("Unable to get Account info for the account{}", blobContainerClient.getAccountName(), e);
        }

        return ret;
    }
}
