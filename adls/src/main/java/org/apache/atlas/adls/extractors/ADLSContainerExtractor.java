/*
 * Lists the containers of a storage account, obtains container clients, and turns allow-listed
 * containers into Atlas account and container entities published as create events through
 * ADLSHook. Each extraction step retries up to the context's max reconnect count, swallowing the
 * exception from each failed attempt, and throws AtlasBaseException once attempts run out; a count
 * of zero or less means no attempt is made. extractContainer takes the account entity produced by
 * extractAccount, because it links the container to that account. ADLSClient must be initialized
 * first, since its getters throw otherwise.
 */
package org.apache.atlas.adls.extractors;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.atlas.adls.bridge.ADLSHook;
import org.apache.atlas.adls.bridge.AtlasADLSCreateEvent;
import org.apache.atlas.adls.bridge.models.AtlasADLSAccountEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSContainerEntity;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.type.AtlasTypeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSContainerExtractor implements Serializable {
    private static final long   serialVersionUID          = 1L;
    private static final Logger LOG                       = LoggerFactory.getLogger(ADLSContainerExtractor.class);
    /**
     * Relationship type name used for the account-to-container link.
     */
    private static final String ADLS_GEN_2_ACCOUNT_CONTAINERS   = "adls_gen2_account_containers";
    /**
     * Relationship attribute on the container entity that points at its account.
     */
    private static final String ATTRIBUTE_ACCOUNT               = "account";
    private final ADLSExtractorContext extractorContext;

    public ADLSContainerExtractor(ADLSExtractorContext extractorContext) {
        this.extractorContext = extractorContext;
    }

    /**
     * The service client is fetched once, outside the retry loop, so a not-initialized error is
     * not retried, and an unknown account (null client) skips the loop and throws at once. With a
     * max reconnect count of 3 and three failed listings, the method throws after the third
     * attempt.
     */
    public Set<String> getAllContainerNames(String accountName) throws AtlasBaseException {
        int retry = 0;
        BlobServiceClient blobServiceClient = ADLSClient.getInstance().getBlobServiceClient(accountName);
        if(blobServiceClient != null) {
            while (retry < extractorContext.getMaxReconnectCount()) {
                try {
                    // A fresh set per attempt discards names gathered by a listing that failed
                    // part way through.
                    Set<String> ret = new HashSet<>();
                    for (BlobContainerItem eachContainerItem : blobServiceClient.listBlobContainers()) {
                        ret.add(eachContainerItem.getName());
                    }
                    return ret;
                } catch (Exception e) {
                    retry++;
                }
            }
        }

        throw new AtlasBaseException("Unable to list all the containers for the account Name: "+accountName);
    }

    /**
     * The service client is fetched inside the try, so a not-initialized error counts as a failed
     * attempt and is retried. A null client leaves ret null and breaks out of the loop, throwing
     * without further attempts.
     */
    public BlobContainerClient getContainerClient(String accountName, String containerName) throws AtlasBaseException {
        BlobContainerClient ret = null;
        int retry = 0;
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                BlobServiceClient blobServiceClient = ADLSClient.getInstance().getBlobServiceClient(accountName);
                if(blobServiceClient != null) {
                    ret = blobServiceClient.getBlobContainerClient(containerName);
                }

                if(ret == null) {
                    break;
                }
                return ret;
            } catch (Exception e) {
                retry++;
            }
        }

        throw new AtlasBaseException("Unable get container client for container: "+containerName);
    }

    /**
     * Returns null when the container is not allow-listed. A publish failure counts as a failed
     * attempt, so the account entity is rebuilt and published again, up to the max reconnect
     * count.
     */
    public AtlasADLSAccountEntity extractAccount(BlobContainerClient blobContainerClient) throws AtlasBaseException {
        int retry = 0;
        // The message is built before the loop, so a null client fails here with
        // NullPointerException rather than going through the retries.
        String errMsg = String.format("Azure Data Lake Storage exception occurred while extracting container %s", blobContainerClient.getBlobContainerName());
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                AtlasADLSAccountEntity accountEntity = null;
                if (extractorContext.isContainerAllowListed(getContainerAndAccountNameForLookup(blobContainerClient))) {
                    accountEntity = new AtlasADLSAccountEntity(extractorContext, blobContainerClient);
                    publishCreateAccountToAtlas(accountEntity);
                }
                return accountEntity;
            } catch (Exception e) {
                retry++;
            }
        }
        throw new AtlasBaseException(errMsg);
    }

    /**
     * accountEntity must be non-null for an allow-listed container; otherwise every attempt fails
     * on getEntity and the method ends with AtlasBaseException. Returns null when the container is
     * not allow-listed.
     */
    public AtlasADLSContainerEntity extractContainer(AtlasADLSAccountEntity accountEntity, BlobContainerClient blobContainerClient) throws AtlasBaseException {
        int retry = 0;
        String errMsg = String.format("Azure Data Lake Storage exception occurred while extracting container %s", blobContainerClient.getBlobContainerName());
        AtlasADLSContainerEntity containerEntity = null;
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                if (extractorContext.isContainerAllowListed(getContainerAndAccountNameForLookup(blobContainerClient))) {
                    containerEntity = new AtlasADLSContainerEntity(extractorContext, blobContainerClient);
                    // The link is set before publishing so the container entity in the event
                    // already refers to its account.
                    linkAtlasADLSAccountToContainer(accountEntity.getEntity(), containerEntity.getEntity());
                    publishCreateContainerToAtlas(containerEntity);
                }
                return containerEntity;
            } catch (Exception e) {
                retry++;
            }
        }
        throw new AtlasBaseException(errMsg);
    }

    /**
     * A null entity is a no-op. A failed publish is logged and rethrown as AtlasBaseException,
     * which the extract methods catch and count as a retry.
     */
    public void publishCreateAccountToAtlas(AtlasADLSAccountEntity accountEntity) throws AtlasBaseException {
        if (null != accountEntity) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Publish create Account entity event to Atlas.");
            }
            try {
                AtlasADLSCreateEvent azureADLSCreateEvent = new AtlasADLSCreateEvent(accountEntity.getAtlasEntitiesWithExtInfo());
                ADLSHook.getInstance().publishEvent(azureADLSCreateEvent);
            } catch (Exception e) {
                String msg = String.format("Error encountered while publishing create account entity with Account Name {%s}.Extraction process will continue with remaining containers.", accountEntity.name());
                LOG.error(msg, e);
                throw new AtlasBaseException(msg, e);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Published Azure Data Lake Storage Account {} entity create event to Atlas.", accountEntity.name());
            }
        }
    }

    /**
     * Same contract as publishCreateAccountToAtlas, applied to the container entity's entities and
     * extra info.
     */
    public void publishCreateContainerToAtlas(AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        if (null != containerEntity) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Publish create container entity event to Atlas.");
            }
            try {
                AtlasADLSCreateEvent azureADLSCreateEvent = new AtlasADLSCreateEvent(containerEntity.getAtlasEntitiesWithExtInfo());
                ADLSHook.getInstance().publishEvent(azureADLSCreateEvent);
            } catch (Exception e) {
                String msg = String.format("Error encountered while publishing create container entity for container{%s}.Extraction process will continue with remaining containers.", containerEntity.name());
                LOG.error(msg, e);
                throw new AtlasBaseException(msg, e);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Published Azure Data Lake Storage Container {} entity create event to Atlas.", containerEntity.name());
            }
        }
    }

    private void linkAtlasADLSAccountToContainer(AtlasEntity accountEntity, AtlasEntity containerAtlasEntity) {
        // Clears the guid on the passed account entity itself before deriving its object id, so
        // the id carries no guid; this changes the caller's entity.
        accountEntity.setGuid(null);
        // Despite its name, containerEntityId holds the account's object id, which becomes the
        // target of the container's account relationship.
        AtlasObjectId containerEntityId = AtlasTypeUtil.getObjectId(accountEntity);
        AtlasRelatedObjectId relatedObjectId = new AtlasRelatedObjectId(containerEntityId, ADLS_GEN_2_ACCOUNT_CONTAINERS);
        containerAtlasEntity.setRelationshipAttribute(ATTRIBUTE_ACCOUNT, relatedObjectId);
    }

    /**
     * Builds the allow-list lookup key as container name, delimiter, then account name; for
     * container "raw" in account "acct" it is "raw", the delimiter constant, then "acct".
     */
    String getContainerAndAccountNameForLookup(BlobContainerClient blobContainerClient) {
        return blobContainerClient.getBlobContainerName()+Constants.DEFAULT_CONTAINER_ACCOUNT_DELIMITER+blobContainerClient.getAccountName();
    }
}
