/*
 * Turns one HDFS shell command (put or copyFromLocal, rm, cp, mv) into Atlas entity notifications
 * published through the AtlasHDFSHook singleton. processEvent resolves each path against the
 * configured namenode, asks the lineage context whether it should be recorded, then dispatches to
 * put, delete or copy. Creating a path first publishes the namenode entity and each ancestor
 * directory, each in its own event and linked to the one above by a container relationship, before
 * the path itself is published. Copies and moves add a process entity linking the source to the
 * destination, and a move then also publishes a delete of the source.
 */
package org.apache.atlas.hdfs.lineage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hdfs.bridge.AtlasHDFSCreateEvent;
import org.apache.atlas.hdfs.bridge.AtlasHDFSDeleteEvent;
import org.apache.atlas.hdfs.bridge.AtlasHDFSHook;
import org.apache.atlas.hdfs.bridge.HDFSDataTypes;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.type.AtlasTypeUtil;
import org.apache.atlas.utils.AtlasPathExtractorUtil;
import org.apache.atlas.utils.PathExtractorContext;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(HDFSEventHandler.class);

    /**
     * Supplies the namenode URI, its configured string form and the per-path decision in
     * doesPathNeedExtraction.
     */
    private final HDFSLineageContext lineageContext;

    public HDFSEventHandler(HDFSLineageContext lineageContext) {
        this.lineageContext = lineageContext;
    }

    /**
     * args must hold at least four entries in the order command, source path, destination path,
     * timestamp, because all four are read before the command is examined. An unrecognised command
     * leaves the result at EXIT_CODE_FAILED without publishing anything.
     */
    public int processEvent(List<String> args) throws AtlasBaseException, IOException {
        int exitCode = Constants.EXIT_CODE_FAILED;
        String command  = args.get(0);
        String srcPath  = args.get(1);
        String destPath = args.get(2);
        String timeStamp= args.get(3);

        switch(command) {
            case "-put":
            case "-copyFromLocal": {
                // Only the destination is resolved, checked and recorded; the local source path is
                // not used.
                URI destPathURI = validateAndGetPathURI(destPath);
                if (lineageContext.doesPathNeedExtraction(destPathURI.getPath())) {
                    put(destPathURI, timeStamp);
                    exitCode = Constants.EXIT_CODE_SUCCESS;
                } else {
                    exitCode = Constants.EXIT_CODE_NOT_WHITELISTED;
                }
                break;
            }

            case "-rm":
                URI srcPathURI = validateAndGetPathURI(srcPath);
                if (lineageContext.doesPathNeedExtraction(srcPathURI.getPath())) {
                    delete(srcPathURI, timeStamp);
                    exitCode = Constants.EXIT_CODE_SUCCESS;
                } else {
                    exitCode = Constants.EXIT_CODE_NOT_WHITELISTED;
                }
                break;

            case "-cp":
                srcPathURI = validateAndGetPathURI(srcPath);
                URI dstPathURI = validateAndGetPathURI(destPath);
                // A copy is recorded when either side passes the check, and in that case both
                // sides are created in Atlas, including a side that would not pass on its own.
                if (lineageContext.doesPathNeedExtraction(srcPathURI.getPath()) ||
                        lineageContext.doesPathNeedExtraction(dstPathURI.getPath())) {
                    copy(srcPathURI, dstPathURI, timeStamp, Constants.PROCESS_TYPE_VAL_HDFS_COPY);
                    exitCode = Constants.EXIT_CODE_SUCCESS;
                } else {
                    exitCode = Constants.EXIT_CODE_NOT_WHITELISTED;
                }
                break;

            case "-mv":
                srcPathURI = validateAndGetPathURI(srcPath);
                dstPathURI = validateAndGetPathURI(destPath);
                if (lineageContext.doesPathNeedExtraction(srcPathURI.getPath()) ||
                        lineageContext.doesPathNeedExtraction(dstPathURI.getPath())) {
                    // The delete comes after copy because copy republishes the source entity in
                    // its create event; in the reverse order the source would be created again
                    // after its delete.
                    copy(srcPathURI, dstPathURI, timeStamp, Constants.PROCESS_TYPE_VAL_HDFS_RENAME);
                    delete(srcPathURI, timeStamp);
                    exitCode = Constants.EXIT_CODE_SUCCESS;
                } else {
                    exitCode = Constants.EXIT_CODE_NOT_WHITELISTED;
                }
                break;
        }
        return exitCode;
    }

    private void put(URI path, String timeStamp) throws AtlasBaseException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("HDFS PUT event: ");
            LOG.debug("  path = " + path);
            LOG.debug("  timestamp = " + timeStamp);
        }
        // The returned entity is already linked to its parent but not yet published, while the
        // namenode and ancestor directories were already published inside this call.
        AtlasEntityWithExtInfo pathEntity = getAtlasEntityWithExtInfo(path, timeStamp);
        // Publish the path entity
        publishCreateEventsToAtlas(new AtlasEntity.AtlasEntitiesWithExtInfo(pathEntity));
    }

    /**
     * Publishes the namenode entity and, through createParent, each ancestor directory. It then
     * builds the entity for the path itself, typed hdfs_path_v2, with its container set to the
     * nearest ancestor, or to the namenode entity for a top-level path. The result is returned
     * unpublished so that callers can send it alone or together with a process.
     */
    private AtlasEntityWithExtInfo getAtlasEntityWithExtInfo(URI path, String timeStamp)
            throws AtlasBaseException, IOException {

        // Add namenode entity to atlas.
        AtlasEntityWithExtInfo nameNode = getAtlasEntityWithExtInfo(
                lineageContext.getNameNodeURI(), timeStamp, Constants.HDFS_PATH_NAMENODE);
        // Published first, so it has been sent before any directory that names it as its
        // container.
        publishCreateEventsToAtlas(new AtlasEntity.AtlasEntitiesWithExtInfo(nameNode));

        // Create Parent
        AtlasEntity parentEntity = createParent(
                Paths.get(path.getPath()), nameNode.getEntity(), timeStamp);

        // Create Path
        AtlasEntityWithExtInfo pathEntity = getAtlasEntityWithExtInfo(
                path, timeStamp, Constants.HDFS_PATH_V2);
        linkAtlasPathContainerToContained(parentEntity, pathEntity.getEntity());
        return pathEntity;
    }

    private void delete(URI path, String timeStamp) throws AtlasBaseException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("HDFS DELETE event: ");
            LOG.debug("  path = " + path);
            LOG.debug("  timestamp = " + timeStamp);
        }
        AtlasEntityWithExtInfo entityWithExtInfo = getAtlasEntityWithExtInfo(
                path, timeStamp, Constants.HDFS_PATH_V2);
        // Only the qualifiedName is needed: the entity is built locally to compute it and is then
        // referenced by type and unique attribute. No parent directories are published for a
        // delete.
        AtlasObjectId objectId = new AtlasObjectId(
                Constants.HDFS_PATH_V2, Constants.ENTITY_ATTR_QNAME,
                entityWithExtInfo.getEntity().getAttribute(Constants.ENTITY_ATTR_QNAME));
        publishDeleteEventsToAtlas(Collections.singletonList(objectId));
    }

    private void copy(URI srcPath, URI dstPath, String timeStamp, String processTypeValue)
            throws AtlasBaseException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(processTypeValue + " event: ");
            LOG.debug("  srcPath = " + srcPath);
            LOG.debug("  dstPath = " + dstPath);
            LOG.debug("  timestamp = " + timeStamp);
        }

        // Create Objects at Atlas
        AtlasEntityWithExtInfo srcEntityWithExtInfo = getAtlasEntityWithExtInfo(srcPath, timeStamp);
        AtlasEntityWithExtInfo dstEntityWithExtInfo = getAtlasEntityWithExtInfo(dstPath, timeStamp);

        // Create Process Entity
        AtlasEntity processEntity = getProcessEntity(srcEntityWithExtInfo.getEntity(),
                dstEntityWithExtInfo.getEntity(), processTypeValue, timeStamp);

        // Publish Process Entity with reference to all input path entities
        AtlasEntity.AtlasEntitiesWithExtInfo createHDFSProcess = new AtlasEntity.AtlasEntitiesWithExtInfo();
        // The process and both paths it references go out in a single create notification.
        createHDFSProcess.addEntity(processEntity);
        createHDFSProcess.addEntity(srcEntityWithExtInfo.getEntity());
        createHDFSProcess.addEntity(dstEntityWithExtInfo.getEntity());
        publishCreateEventsToAtlas(createHDFSProcess);
    }

    /**
     * The name keeps only the differing tails of the two path attributes. For /data/a/x.txt copied
     * to /data/b/x.txt, the first difference is at index 6 and the last separator at or before it
     * is at index 5, so each side keeps its text from index 6 and the name is "a/x.txt ->
     * b/x.txt". The qualifiedName appends '@', the hook's metadata namespace, ':' and the
     * timestamp, so the same copy made at another time yields a distinct process.
     */
    private AtlasEntity getProcessEntity(AtlasEntity srcEntity, AtlasEntity dstEntity,
                                         String processTypeValue, String timeStamp) {
        // Falls back to an empty namespace when no hook instance exists.
        String metadataNamespace = AtlasHDFSHook.getInstance() != null?
                AtlasHDFSHook.getInstance().getMetadataNamespace() : "";
        AtlasEntity processEntity = new AtlasEntity(HDFSDataTypes.HDFS_PROCESS.getEntityType());
        String srcPath = srcEntity.getAttribute(Constants.ATTRIBUTE_PATH).toString();
        String destPath = dstEntity.getAttribute(Constants.ATTRIBUTE_PATH).toString();
        String processName = getPathDifferenceOfFirst(srcPath, destPath) +
                Constants.MOVE_CMD_INDICATOR +
                getPathDifferenceOfFirst(destPath, srcPath);
        processEntity.setAttribute(Constants.ATTRIBUTE_NAME, processName);
        processEntity.setAttribute(Constants.ENTITY_ATTR_QNAME,
                processName + Constants.QNAME_SEP_METADATA_NAMESPACE + metadataNamespace +
                        Constants.HOST_PORT_DELIMITER + timeStamp);
        processEntity.setAttribute(Constants.PROCESS_TYPE_ATTR, processTypeValue);
        processEntity.setAttribute(Constants.CREATION_TIME_ATTR, timeStamp);
        processEntity.setRelationshipAttribute(Constants.ATTRIBUTE_INPUTS,
                Collections.singletonList(AtlasTypeUtil.getAtlasRelatedObjectId(srcEntity, Constants
                        .RELATIONSHIP_DATASET_PROCESS_INPUTS)));
        processEntity.setRelationshipAttribute(Constants.ATTRIBUTE_OUTPUTS,
                Collections.singletonList(AtlasTypeUtil.getAtlasRelatedObjectId(dstEntity, Constants
                        .RELATIONSHIP_PROCESS_DATASET_OUTPUTS)));
        return processEntity;
    }

    /**
     * A null list publishes nothing. Any exception raised while building or publishing the event
     * is logged and rethrown as AtlasBaseException, which stops the rest of the calling command,
     * for example the delete step of a move.
     */
    public void publishDeleteEventsToAtlas(List<AtlasObjectId> entityObjectIds) throws AtlasBaseException {
        if (entityObjectIds != null) {
            if (LOG.isDebugEnabled()) {
                LOG.info("Publish delete hdfs_path entity event to Atlas.");
            }

            try {
                AtlasHDFSDeleteEvent atlasHDFSDeleteEvent = new AtlasHDFSDeleteEvent(entityObjectIds);
                AtlasHDFSHook.getInstance().publishEvent(atlasHDFSDeleteEvent);
            } catch (Exception e) {
                String msg = "Error encountered while publishing delete entities with Qualified Name.";
                LOG.error(msg, e);
                throw new AtlasBaseException(msg, e);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Published HDFS entities delete event to Atlas.");
            }
        }
    }

    /**
     * A null argument is a no-op. Failures are wrapped the same way as for deletes, so a failure
     * while publishing the namenode or a parent entity stops the remaining steps of put or copy.
     */
    public void publishCreateEventsToAtlas(AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) throws AtlasBaseException {
        if (entitiesWithExtInfo != null) {
            if (LOG.isDebugEnabled()) {
                LOG.info("Publish create Account entity event to Atlas.");
            }
            try {
                AtlasHDFSCreateEvent atlasHDFSCreateEvent = new AtlasHDFSCreateEvent(entitiesWithExtInfo);
                AtlasHDFSHook.getInstance().publishEvent(atlasHDFSCreateEvent);
            } catch (Exception e) {
                String msg = "Error encountered while publishing create entities.";
                LOG.error(msg, e);
                throw new AtlasBaseException(msg, e);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Published HDFS entities create event to Atlas.");
            }
        }
    }

    /**
     * Builds the entity through AtlasPathExtractorUtil using the hook's metadata namespace, empty
     * when no hook instance exists. It then overwrites the type chosen there with the requested
     * type and stores the raw timestamp string as createTime. Nothing is published here.
     */
    private AtlasEntityWithExtInfo getAtlasEntityWithExtInfo(URI destPath, String timeStamp, String type) {
        String metadataNamespace = AtlasHDFSHook.getInstance() != null?
                AtlasHDFSHook.getInstance().getMetadataNamespace() : "";
        PathExtractorContext pathExtractorContext = new PathExtractorContext(metadataNamespace, false, null);
        AtlasEntityWithExtInfo pathEntityWithExtInfo =
                AtlasPathExtractorUtil.getPathEntity(new Path(destPath.toString()), pathExtractorContext);
        pathEntityWithExtInfo.getEntity().setTypeName(type);
        pathEntityWithExtInfo.getEntity().setAttribute(Constants.CREATE_TIME_ATTR, timeStamp);
        return pathEntityWithExtInfo;
    }

    /**
     * Recurses to the top before creating anything, so ancestors are published outermost first and
     * each is linked to the one above it. For /a/b/c, the parent /a/b recurses to /a, whose parent
     * is the root, so /a is created under the namenode entity, then /a/b under /a, and the /a/b
     * entity is returned. The root directory itself is never created, and for a top-level path
     * such as /a the namenode entity is returned unchanged.
     */
    private AtlasEntity createParent(java.nio.file.Path path, AtlasEntity previousEntity, String timeStamp) throws AtlasBaseException {
        java.nio.file.Path parent = path.getParent();
        if (parent.getParent() != null) {
            previousEntity = createParent(parent, previousEntity, timeStamp);
            // The directory string has no scheme, so validateAndGetPathURI prefixes it with the
            // configured namenode URI.
            previousEntity =  createPathAtAtlas(validateAndGetPathURI(parent.toString()), previousEntity, timeStamp);
        }
        return previousEntity;
    }

    /**
     * Each directory is published as soon as it has been linked, one event per directory. The
     * published entity then becomes the container for the next level down.
     */
    private AtlasEntity createPathAtAtlas(URI path, AtlasEntity previousEntity, String timeStamp) throws AtlasBaseException {
        AtlasEntityWithExtInfo pathEntityWithExtInfo =
                getAtlasEntityWithExtInfo(path, timeStamp, Constants.HDFS_PATH_V2);
        linkAtlasPathContainerToContained(previousEntity, pathEntityWithExtInfo.getEntity());
        publishCreateEventsToAtlas(new AtlasEntity.AtlasEntitiesWithExtInfo(pathEntityWithExtInfo));
        previousEntity = pathEntityWithExtInfo.getEntity();
        return previousEntity;
    }

    private void linkAtlasPathContainerToContained(AtlasEntity containerAtlasEntity, AtlasEntity containedAtlasEntity) {
        // Clears the container's guid in place before deriving its object id, so the reference
        // built here carries no guid. The container entity passed in is modified as a side effect.
        containerAtlasEntity.setGuid(null);
        AtlasObjectId containerEntityId = AtlasTypeUtil.getObjectId(containerAtlasEntity);
        AtlasRelatedObjectId relatedObjectId =
                new AtlasRelatedObjectId(containerEntityId, Constants.HDFS_CONTAINER_CONTAINED);
        containedAtlasEntity.setRelationshipAttribute(Constants.CONTAINER, relatedObjectId);
    }

    private URI validateAndGetPathURI(String path) throws AtlasBaseException {
        if (StringUtils.isNotBlank(path)) {
            URI pathURI;
            if (StringUtils.startsWith(path, Constants.NAME_NODE_URI_PREFIX)) {
                pathURI = URI.create(path).normalize();
                if (!StringUtils.equals(pathURI.getAuthority(), lineageContext.getNameNodeURI().getAuthority())) {
                    String msg = "Provided NameNode URI in path does not match NameNode URI set in conf.";
                    LOG.error(msg);
                    throw new AtlasBaseException(msg);
                }
            } else {
                    pathURI = URI.create(lineageContext.getNameNodeURIConfig() + "/" + path).normalize();
            }
            return pathURI;
        } else {
            String msg = "Path is blank.";
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    /**
     * Returns the part of first that follows the last File.separator at or before the first index
     * where the two strings differ. It returns an empty string when the strings are equal, which
     * gives index -1, or when no separator precedes the difference.
     */
    private String getPathDifferenceOfFirst(String first, String second) {
        String ret = "";
        int indexOfDifference = StringUtils.indexOfDifference(first, second);
        if (indexOfDifference != -1) {
            int indexOfLastPathSeparator = first.lastIndexOf(File.separator, indexOfDifference);
            ret = indexOfLastPathSeparator != -1 ? first.substring(indexOfLastPathSeparator + 1) : ret;
        }
        return ret;
    }

}
