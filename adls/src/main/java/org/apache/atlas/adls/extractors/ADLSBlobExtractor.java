/*
 * Walks the blobs of an Azure Data Lake Storage container and publishes Atlas create,
 * partial-update and delete events for directory and blob entities. extractAllRequiredBlobs lists
 * each allowed prefix page by page. Before each item it creates any missing directory levels, and
 * each new entity is linked to its parent through a parent/children relationship. After each page
 * the continuation token is written to a progress file, so a later run can resume from it. Rename
 * handling updates the renamed item, then relists under the new name and maps each child back to
 * its old name. Most remote calls are retried up to the context's reconnect count.
 */
package org.apache.atlas.adls.extractors;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobItemProperties;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.adls.bridge.ADLSHook;
import org.apache.atlas.adls.bridge.AtlasADLSCreateEvent;
import org.apache.atlas.adls.bridge.AtlasADLSDeleteEvent;
import org.apache.atlas.adls.bridge.AtlasADLSPartialUpdateEvent;
import org.apache.atlas.adls.bridge.models.AtlasADLSBlobEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSContainerEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSDirectoryEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSEntity;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.type.AtlasTypeUtil;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable, and its only instance state is the context, which supplies every setting used
 * here: delimiter, retry count, page size, timeout, allow/deny lists and progress-file access.
 */
public class ADLSBlobExtractor implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(ADLSBlobExtractor.class);

    /**
     * Relationship type used when a child entity is linked to its parent directory or container.
     */
    private static final String AZURE_PARENT_CHILD_RELATIONSHIP_DEF= "adls_gen2_parent_children";
    /**
     * Relationship end on the child that holds the reference to its parent.
     */
    private static final String PARENT_END_DEF = "parent";
    /**
     * Suffix of the progress-file key, which is formed as container name plus prefix plus this
     * suffix. For example, container "c1" with prefix "raw/" gives
     * "c1raw/_NEXT_TOKEN_FOR_BLOB_FETCH". The reader and the writer build the key the same way.
     */
    private static final String PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE = "_NEXT_TOKEN_FOR_BLOB_FETCH";
    private final ADLSExtractorContext extractorContext;

    public ADLSBlobExtractor(ADLSExtractorContext extractorContext) {
        this.extractorContext = extractorContext;
    }

    /**
     * Does nothing when either argument is null. Each prefix is listed separately, and the whole
     * listing of a prefix is retried up to the reconnect count.
     */
    public void extractAllRequiredBlobs(BlobContainerClient blobContainerClient, AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        if (blobContainerClient != null && containerEntity != null) {
            Set<String> prefixes = new TreeSet<>();

            // With allow listing configured and a non-empty path map, only the container's allowed
            // paths are listed. This replaces the TreeSet built above.
            if (extractorContext.isAllowListingConfigurationPresent() && MapUtils.isNotEmpty(extractorContext.getAllowableContainerPaths())) {
                prefixes = extractorContext.getAllowableContainerPaths().get(containerEntity.name());
            } else {
                // The empty prefix matches every blob name, so the whole container is listed in
                // one pass.
                prefixes.add("");
            }

            for (String prefix : prefixes) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Listing blobs using Prefix{} for container{}.", prefix, blobContainerClient.getBlobContainerName());
                }

                // A failure while listing or paging restarts the listing for this prefix. With
                // resume enabled, the restart begins from the last token written to the progress
                // file.
                int retry = 0;
                while (retry < extractorContext.getMaxReconnectCount()) {
                    try {
                        PagedIterable<BlobItem> blobItems = getADLSListBlobsIterable(blobContainerClient, containerEntity.name(), prefix);

                        for (PagedResponse<BlobItem> eachPage : blobItems.iterableByPage()) {
                            // Resets to the container at the start of each page. Within the page
                            // it carries the deepest directory reached so far, so consecutive
                            // blobs in the same directory reuse it instead of rebuilding their
                            // directory levels.
                            AtlasADLSEntity lastParentEntity = containerEntity;

                            for (BlobItem eachBlobItem : eachPage.getElements()) {
                                try {
                                    lastParentEntity = createADLSDirOrBlobEntitiesAtAtlas(eachBlobItem, containerEntity, lastParentEntity);
                                } catch (AtlasBaseException e) {
                                    LOG.error("Unable to extract blob {}", eachBlobItem.getName(), e);
                                    // Without fail-on-error, the failing blob is logged and the
                                    // page continues with the next item.
                                    if (extractorContext.getFailOnErrorFlag()) {
                                        throw new AtlasBaseException(e.getMessage(), e);
                                    }
                                }
                            }

                            // The token is saved only after every item on the page has been
                            // handled, so a resumed run starts with the next unprocessed page.
                            writeNextTokenToProgressFile(containerEntity.name(), prefix, eachPage.getContinuationToken());
                        }

                        // After the last page a null token is written under this prefix's key, and
                        // the break ends the retries for this prefix.
                        writeNextTokenToProgressFile(containerEntity.name(), prefix, null);
                        break;
                    } catch (Exception e) {
                        // This catch also receives the AtlasBaseException rethrown for a failing
                        // blob. Without fail-on-error, a listing that fails on every try is
                        // dropped, and the loop goes on to the next prefix.
                        LOG.warn("Exception occurred while fetching blobs for container {}", blobContainerClient.getBlobContainerName(), e);
                        retry++;
                        // With fail-on-error, a blob that failed or a listing that failed on every try stops the extraction
                        if (extractorContext.getFailOnErrorFlag() && (e instanceof AtlasBaseException || retry >= extractorContext.getMaxReconnectCount())) {
                            throw new AtlasBaseException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the container itself as the starting parent, so every directory level of the blob's
     * path is resolved from the container.
     */
    public void createADLSDirOrBlobEntitiesAtAtlas(BlobItem blobItem, AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        createADLSDirOrBlobEntitiesAtAtlas(blobItem, containerEntity, containerEntity);
    }

    /**
     * Builds a bare item named blobName, marked as a directory when asked, and fills it from the
     * stored properties when the blob exists.
     */
    public BlobItem getBlobWithMoreDetailsIfPresent(BlobContainerClient blobContainerClient, String blobName, boolean isDirectory) throws AtlasBaseException {
        BlobItem ret = new BlobItem();
        ret.setName(blobName);
        if (isDirectory) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put(Constants.IS_DIRECTORY_METADATA_KEY, Boolean.TRUE.toString());
            ret.setMetadata(metadata);
        }

        int retry = 0;
        // checkIfBlobExists throws once all its tries fail, so that error reaches the caller. A
        // missing blob skips the property lookup and returns the bare item.
        if (checkIfBlobExists(blobContainerClient, blobName)) {
            while (retry < extractorContext.getMaxReconnectCount()) {
                try {
                    BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
                    BlobProperties fromBlobProperties = blobClient.getProperties();
                    BlobItemProperties retBlobItemProperties = new BlobItemProperties();
                    retBlobItemProperties.setCreationTime(fromBlobProperties.getCreationTime())
                            .setETag(fromBlobProperties.getETag())
                            .setLastModified(fromBlobProperties.getLastModified())
                            .setCreationTime(fromBlobProperties.getCreationTime())
                            .setContentLength(fromBlobProperties.getBlobSize())
                            .setContentType(fromBlobProperties.getContentType())
                            .setContentMd5(fromBlobProperties.getContentMd5())
                            .setContentEncoding(fromBlobProperties.getContentEncoding())
                            .setContentDisposition(fromBlobProperties.getContentDisposition())
                            .setCacheControl(fromBlobProperties.getCacheControl())
                            .setBlobType(fromBlobProperties.getBlobType())
                            .setAccessTier(fromBlobProperties.getAccessTier())
                            .setServerEncrypted(fromBlobProperties.isServerEncrypted());
                    // The metadata is replaced by the stored metadata. The directory marker set
                    // above is kept only if the stored metadata carries it too.
                    ret.setMetadata(fromBlobProperties.getMetadata()).setProperties(retBlobItemProperties);
                    return ret;
                } catch (Exception e) {
                    retry++;
                }
            }

            // Reached only when every property read failed. The failure is logged at info level
            // and the bare item is still returned.
            LOG.info(String.format("Azure Data Lake Storage exception occurred while checking blob {%s} for container{%s} and account{%s}", blobName, blobContainerClient.getBlobContainerName(), blobContainerClient.getAccountName()));
        }
        return ret;
    }

    /**
     * Returns the answer of the first exists() call that succeeds, and each exception uses up one
     * try. When the reconnect count is zero or less, it throws without calling the service.
     */
    public boolean checkIfBlobExists(BlobContainerClient blobContainerClient, String blobName) throws AtlasBaseException {
        int retry = 0;
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
                return blobClient.exists();
            } catch (Exception e) {
                retry++;
            }
        }

        throw new AtlasBaseException(String.format("Azure Data Lake Storage exception occurred while checking existence of blob {%s} for container{%s} and account{%s}", blobName, blobContainerClient.getBlobContainerName(), blobContainerClient.getAccountName()));
    }

    // Creates the next missing directory level below parentEntity, then recurses for the remaining levels.
    private AtlasADLSEntity createDirectoryHierarchyAtAtlas(String containerName, BlobItem blobItem, AtlasADLSEntity parentEntity) throws AtlasBaseException {
        // getDirectory keeps the path up to and including its last delimiter. For example
        // "a/b/f.csv" gives "a/b/", and a blob at the container root gives "", which creates
        // nothing. Trace with "/" and parent name "c": the first call builds "a/" and the second
        // builds "a/b/". The third call finds nothing after "a/b/" and returns that directory.
        String directoriesToBeCreated = getDirectory(blobItem);
        if (!StringUtils.isEmpty(directoriesToBeCreated)) {

            String directory = getRemainingDirectoryNeedsTobeCreated(directoriesToBeCreated, parentEntity.name());
            if (!StringUtils.isEmpty(directory)) {

                // When the blob path starts with the parent's name, the new level is appended to
                // it, so "a/" plus "b/" gives the key "a/b/"; otherwise the level itself is the
                // key.
                String directoryKey = blobItem.getName().startsWith(parentEntity.name()) ? (parentEntity.name() + directory) : directory;
                BlobItem newBlobItem = new BlobItem().setName(directoryKey);

                Map<String, String> metadata = new HashMap<>();
                metadata.put(Constants.IS_DIRECTORY_METADATA_KEY, Boolean.TRUE.toString());
                newBlobItem.setMetadata(metadata);

                // Publishes one create event for this level and returns the new directory entity,
                // which becomes the parent for the next level.
                parentEntity = createADLSEntityAtAtlas(containerName, newBlobItem, parentEntity);

                // Recursion stops when getRemainingDirectoryNeedsTobeCreated returns "". The
                // deepest created directory is returned.
                parentEntity = createDirectoryHierarchyAtAtlas(containerName, blobItem, parentEntity);
            }
        }
        return parentEntity;
    }

    /**
     * Returns the parent for the caller's next item. For a directory item this is the new
     * directory itself; for a plain blob it is the deepest directory above it, or the container. A
     * filtered item leaves parentEntity unchanged.
     */
    public AtlasADLSEntity createADLSDirOrBlobEntitiesAtAtlas(BlobItem blobItem, AtlasADLSContainerEntity containerEntity, AtlasADLSEntity parentEntity) throws AtlasBaseException {
        // Items outside the allow list or inside the deny list publish nothing.
        if (isEntityChangeNeeded(containerEntity, blobItem)) {
            int retry = 0;
            String errMsg = String.format("Azure Data Lake Storage exception occurred while creating Atlas entity with name{%s}", blobItem.getName());
            // Failures from entity building or publishing arrive as IllegalArgumentException or
            // AtlasBaseException and end the call at once. Only other exceptions use up a retry.
            while (retry < extractorContext.getMaxReconnectCount()) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Atlas entity will be created for Azure Data Lake Storage Blob {} as the path is allow listed", blobItem.getName());
                    }

                    // If the blob's directory path does not start with the last parent's name, the
                    // cached parent belongs to another branch, so the hierarchy is rebuilt from
                    // the container.
                    if (isDirectlyInsideContainer(blobItem, parentEntity)) {
                        parentEntity = containerEntity;
                    }

                    parentEntity = createDirectoryHierarchyAtAtlas(containerEntity.name(), blobItem, parentEntity);
                    parentEntity = createADLSEntityAtAtlas(containerEntity.name(), blobItem, parentEntity);

                    return parentEntity;
                } catch (IllegalArgumentException | AtlasBaseException e) {
                    LOG.error("Exception occurred while creating an Atlas entity: " + e.getMessage());
                    throw new AtlasBaseException("Exception occurred while creating an Atlas entity: " + e.getMessage());
                } catch (Exception e) {
                    LOG.error("Exception occurred while creating an Atlas entity: " + e.getMessage());
                    retry++;
                }
            }

            // Reached only after every try ended in a retried exception.
            throw new AtlasBaseException(errMsg);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No Atlas entity will be created for Azure Data Lake Storage Blob {} as either the directory is not in allow list or it is in deny list", blobItem.getName());
            }
        }

        return parentEntity;
    }

    /**
     * The renamed item is handled first with the container as its parent. The items under the new
     * name are then updated in turn, and each one starts from the parent returned by the previous
     * update.
     */
    public void updateEntireDirectoryContentAtAtlas(BlobContainerClient blobContainerClient, BlobItem oldBlob, BlobItem newBlob, AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        AtlasADLSEntity parentEntity = updateEntityAtAtlas(oldBlob, newBlob, containerEntity, containerEntity);

        renameAllRequiredBlobsForRename(blobContainerClient, containerEntity, oldBlob.getName(), newBlob.getName(), parentEntity);
    }

    /**
     * The old and new views are both built as directories or both as blobs, following the new
     * item's directory marker.
     */
    public AtlasADLSEntity updateEntityAtAtlas(BlobItem oldBlob, BlobItem newBlob, AtlasADLSEntity parentEntity, AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        AtlasADLSEntity newAtlasADLSEntity;
        AtlasADLSEntity oldAtlasADLSEntity;

        if (isADLSDirectory(newBlob)) {
            newAtlasADLSEntity = new AtlasADLSDirectoryEntity(extractorContext, containerEntity.name(), newBlob);
            oldAtlasADLSEntity = new AtlasADLSDirectoryEntity(extractorContext, containerEntity.name(), oldBlob);
        } else {
            newAtlasADLSEntity = new AtlasADLSBlobEntity(extractorContext, containerEntity.name(), newBlob);
            oldAtlasADLSEntity = new AtlasADLSBlobEntity(extractorContext, containerEntity.name(), oldBlob);
        }

        // When the new name is allowed, the old entity is updated to the new one. The create pass
        // then makes sure the new path's directory levels exist and gives back the parent for the
        // next item.
        if (isEntityChangeNeeded(containerEntity, newBlob)) {

            publishPartialUpdateEventToAtlas(oldAtlasADLSEntity, newAtlasADLSEntity);
            parentEntity = createADLSDirOrBlobEntitiesAtAtlas(newBlob, containerEntity, parentEntity);

        } else if (isEntityChangeNeeded(containerEntity, oldBlob) || extractorContext.isDeleteNeededForRenameIfNewBlobNotAllowListed()) {

            publishDeleteEventToAtlas(oldAtlasADLSEntity);

        }
        return parentEntity;
    }

    /**
     * The entity type follows the item's directory marker, so a directory must carry that marker
     * to be deleted as a directory.
     */
    public void deleteEntityAtAtlas(BlobItem blobItem, AtlasADLSContainerEntity containerEntity) throws AtlasBaseException {
        AtlasADLSEntity entity;

        if (isADLSDirectory(blobItem)) {
            entity = new AtlasADLSDirectoryEntity(extractorContext, containerEntity.name(), blobItem);
        } else {
            entity = new AtlasADLSBlobEntity(extractorContext, containerEntity.name(), blobItem);
        }

        publishDeleteEventToAtlas(entity);
    }

    /**
     * Lists everything under the new name using the same resume key scheme as the main extraction,
     * and rebuilds each item's old name. Listing errors are not retried here and propagate.
     * Per-item errors are skipped unless fail-on-error is set.
     */
    private void renameAllRequiredBlobsForRename(BlobContainerClient blobContainerClient, AtlasADLSContainerEntity containerEntity, String oldParent, String newParent, AtlasADLSEntity parentEntity) throws AtlasBaseException {
        if (blobContainerClient != null && containerEntity != null) {
            PagedIterable<BlobItem> blobItems = getADLSListBlobsIterable(blobContainerClient, containerEntity.name(), newParent);
            for (PagedResponse<BlobItem> eachPage : blobItems.iterableByPage()) {
                for (BlobItem eachBlobItem : eachPage.getElements()) {
                    try {
                        BlobItem oldBlob = getOldBlobItemFromNew(eachBlobItem, newParent, oldParent);
                        parentEntity = updateEntityAtAtlas(oldBlob, eachBlobItem, parentEntity, containerEntity);
                    } catch (AtlasBaseException e) {
                        LOG.error("Unable to extract blob {}", eachBlobItem.getName(), e);
                        if (extractorContext.getFailOnErrorFlag()) {
                            throw new AtlasBaseException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * With newParent "new/" and oldParent "old/", the item "new/x/f.csv" maps to "old/x/f.csv".
     * Reusing the new item's metadata classifies both names the same way, as a directory or a
     * blob.
     */
    private BlobItem getOldBlobItemFromNew(BlobItem newBlobItem, String newParent, String oldParent) {
        BlobItem oldBlob = new BlobItem();
        // Only the leading newParent is replaced; the listing by prefix returns names that start with it.
        oldBlob.setName(oldParent + newBlobItem.getName().substring(newParent.length()));
        oldBlob.setMetadata(newBlobItem.getMetadata());

        return oldBlob;
    }

    /**
     * Publishes the entity together with its extended info. Any failure, including one from
     * building the event, is logged and rethrown as AtlasBaseException naming the blob and its
     * parent.
     */
    public void publishCreateEventToAtlas(AtlasADLSEntity entity) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish create blob entity event to atlas.");
        }

        try {
            AtlasADLSCreateEvent createEvent = new AtlasADLSCreateEvent(entity.getAtlasEntitiesWithExtInfo());
            ADLSHook.getInstance().publishEvent(createEvent);
        } catch (Exception e) {
            String msg = String.format("Error encountered while publishing create blob entity for blob{%s} and container{%s}.", entity.name(), entity.getParentName());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Published Azure Data Lake Storage Object entity create event to Atlas.");
        }
    }

    /**
     * Publishes a delete event for the entity. Any failure is wrapped in AtlasBaseException with
     * the blob and parent names.
     */
    public void publishDeleteEventToAtlas(AtlasADLSEntity entity) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish delete blob entity event to atlas.");
        }

        try {
            AtlasADLSDeleteEvent deleteEvent = new AtlasADLSDeleteEvent(entity);
            ADLSHook.getInstance().publishEvent(deleteEvent);
        } catch (Exception e) {
            String msg = String.format("Error encountered while publishing delete blob entity for blob{%s} and container{%s}.", entity.name(), entity.getParentName());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Published Azure Data Lake Storage Blob entity delete event to Atlas.");
        }
    }

    /**
     * Sends the old and new entities in one event so the existing entity can be matched and
     * updated. Failures are wrapped in AtlasBaseException like the other publish methods.
     */
    public void publishPartialUpdateEventToAtlas(AtlasADLSEntity oldAtlasADLSEntity, AtlasADLSEntity entity) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish partial update blob entity event to atlas.");
        }

        try {
            AtlasADLSPartialUpdateEvent partialUpdateEvent = new AtlasADLSPartialUpdateEvent(oldAtlasADLSEntity, entity);
            ADLSHook.getInstance().publishEvent(partialUpdateEvent);
        } catch (Exception e) {
            String msg = String.format("Error encountered while publishing delete blob entity for blob{%s} and container{%s}.", entity.name(), entity.getParentName());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Published Azure Data Lake Storage Blob entity delete event to Atlas.");
        }
    }

    /**
     * Retries only the construction of the listing, up to the reconnect count, and then throws.
     */
    private PagedIterable<BlobItem> getADLSListBlobsIterable(BlobContainerClient blobContainerClient, String containerAndAccountName, String prefix) throws AtlasBaseException {
        String errMsg = String.format("Azure Data Lake Storage exception occurred while listing blobs for container@accountName{%s}", containerAndAccountName);

        int retry = 0;
        while (retry < extractorContext.getMaxReconnectCount()) {
            try {
                // Metadata retrieval is switched on because isADLSDirectory reads the directory
                // marker from each listed item's metadata.
                ListBlobsOptions listBlobsOptions = new ListBlobsOptions().setPrefix(prefix).setMaxResultsPerPage(extractorContext.getMaxNumberOfBlobFetchPerCall())
                                .setDetails(new BlobListDetails().setRetrieveMetadata(true));
                // The key matches writeNextTokenToProgressFile, so the listing resumes after the
                // last page recorded for this container and prefix.
                String continuationToken = getNextTokenForObjectExtraction(containerAndAccountName, prefix);

                return blobContainerClient.listBlobs(listBlobsOptions, continuationToken, extractorContext.getTimeoutInSecPerCall());
            } catch (Exception e) {
                LOG.warn("Exception occurred while listing blobs for container{}", blobContainerClient.getBlobContainerName(), e);
                retry++;
            }
        }

        throw new AtlasBaseException(errMsg);
    }

    /**
     * Returns null when resume is disabled.
     */
    private String getNextTokenForObjectExtraction(String containerAndAccountName, String prefix) {
        String ret = null;
        if (extractorContext.isResumeFromProgressFileNeeded()) {
            ret = extractorContext.getPropertyFromProgressFile(containerAndAccountName + prefix + PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE);
        }

        return ret;
    }

    /**
     * A directory is always checked with a trailing delimiter, whichever way the item was named.
     * For example, directory "a/b" is checked as "a/b/".
     */
    public boolean isEntityChangeNeeded(AtlasADLSContainerEntity containerEntity, BlobItem blobItem) {
        String keyWithPrefix = blobItem.getName();

        if (isADLSDirectory(blobItem)) {
            if (!doesBlobKeyEndsWithDirectorySeparator(keyWithPrefix)) {
                keyWithPrefix = keyWithPrefix + extractorContext.getPrefixDelimiter();
            }
        }

        return extractorContext.doesEntityInAllowListAndNotInDenyList(containerEntity.name(), keyWithPrefix);
    }

    private boolean doesBlobKeyEndsWithDirectorySeparator(String blobName) {
        return blobName.endsWith(extractorContext.getPrefixDelimiter());
    }

    /**
     * Returns true when the item sits at the container root, where its directory is empty, or when
     * its directory does not start with the last parent's name.
     */
    private boolean isDirectlyInsideContainer(BlobItem blobItem, AtlasADLSEntity lastParentEntity) {
        boolean isInsideContainer = true;

        String directoryPath = getDirectory(blobItem);
        if (!directoryPath.isEmpty()) {
            isInsideContainer = !directoryPath.startsWith(lastParentEntity.name());
        }

        return isInsideContainer;
    }

    /**
     * A directory item first loses its trailing delimiter, so the result is its parent's path. For
     * example, "a/b/" becomes "a/b" and then "a/". A name with no delimiter gives lastIndexOf -1
     * and therefore "".
     */
    private String getDirectory(BlobItem blobItem) {
        String blobFullPath = blobItem.getName();
        if (isADLSDirectory(blobItem)) {
            blobFullPath = removeLastPrefixDelimiterFromDirectory(blobItem.getName());
        }

        int lastPrefixDelimiterPos = blobFullPath.lastIndexOf(extractorContext.getPrefixDelimiter());

        return blobFullPath.substring(0, lastPrefixDelimiterPos + 1);
    }

    /**
     * True only when the metadata holds the directory key with the value "true", ignoring case.
     * Null or empty metadata means a plain blob.
     */
    private boolean isADLSDirectory(BlobItem blobItem) {
        return MapUtils.isNotEmpty(blobItem.getMetadata())
                && blobItem.getMetadata().containsKey(Constants.IS_DIRECTORY_METADATA_KEY)
                && blobItem.getMetadata().get(Constants.IS_DIRECTORY_METADATA_KEY).equalsIgnoreCase(Boolean.TRUE.toString());
    }

    /**
     * Returns the next single level of directoryKey after the part already created. With "a/b/"
     * and "a/", the search starts at 2 and the result is "b/". When the created part is not a
     * prefix of directoryKey, the search starts at 0 and the result is "a/". The result is "" when
     * no delimiter follows.
     */
    private String getRemainingDirectoryNeedsTobeCreated(String directoryKey, String directoryAlreadyCreated) {
        int positionAfterAlreadyCreatedDirectory = 0;

        if (!StringUtils.isEmpty(directoryAlreadyCreated) && directoryKey.startsWith(directoryAlreadyCreated)) {
            positionAfterAlreadyCreatedDirectory = directoryAlreadyCreated.length();
        }

        // indexOf returns -1 when there is no further delimiter, which makes this 0. That value
        // fails the check below and yields "".
        int positionTillNextDelimiter = directoryKey.indexOf(extractorContext.getPrefixDelimiter(), positionAfterAlreadyCreatedDirectory) + 1;

        String directoryToBeCreated = "";
        if(positionTillNextDelimiter > positionAfterAlreadyCreatedDirectory) {
            directoryToBeCreated = directoryKey.substring(positionAfterAlreadyCreatedDirectory, positionTillNextDelimiter);
        }

        return directoryToBeCreated;
    }

    private void linkAtlasADLSContainerToContained(AtlasEntity parentAtlasEntity, AtlasEntity childAtlasEntity) {
        // Clears the GUID on the parent entity object itself, so the child's parent reference is
        // built without a GUID. The cleared GUID stays on the parent, which is reused for later
        // children.
        parentAtlasEntity.setGuid(null);

        AtlasObjectId parentEntityId = AtlasTypeUtil.getObjectId(parentAtlasEntity);
        AtlasRelatedObjectId relatedObjectId = new AtlasRelatedObjectId(parentEntityId, AZURE_PARENT_CHILD_RELATIONSHIP_DEF);
        childAtlasEntity.setRelationshipAttribute(PARENT_END_DEF, relatedObjectId);
    }

    private void writeNextTokenToProgressFile(String containerAndStorageAccountName, String prefix, String nextToken) {
        extractorContext.writePropertyToProgressFile(containerAndStorageAccountName + prefix + PROPERTY_NEXT_TOKEN_AT_PROGRESS_FILE, nextToken);
    }

    /**
     * chop drops the final character, so "a/b/" becomes "a/b".
     */
    private String removeLastPrefixDelimiterFromDirectory(String directoryPath) {
        return org.apache.commons.lang.StringUtils.chop(directoryPath);
    }

    /**
     * Builds the entity, links it to parentEntity and publishes its create event. A directory
     * becomes the returned parent; a plain blob returns parentEntity unchanged, so a blob is never
     * used as a parent.
     */
    private AtlasADLSEntity createADLSEntityAtAtlas(String containerAndAccountName, BlobItem blobItem, AtlasADLSEntity parentEntity) throws AtlasBaseException {
        AtlasADLSEntity newToBeParentEntity = parentEntity;

        try {
            AtlasADLSEntity entity;
            if (isADLSDirectory(blobItem)) {
                entity = new AtlasADLSDirectoryEntity(extractorContext, containerAndAccountName, blobItem);
                newToBeParentEntity = entity;
            } else {
                entity = new AtlasADLSBlobEntity(extractorContext, containerAndAccountName, blobItem);
            }

            linkAtlasADLSContainerToContained(parentEntity.getEntity(), entity.getEntity());
            publishCreateEventToAtlas(entity);

            return newToBeParentEntity;
        } catch (IllegalArgumentException | AtlasBaseException e) {
            LOG.error("Exception occurred while creating an ADLS directory entity: " + e.getMessage());
            throw new AtlasBaseException("Exception occurred while creating an ADLS directory entity: " + e.getMessage());
        }
    }
}
