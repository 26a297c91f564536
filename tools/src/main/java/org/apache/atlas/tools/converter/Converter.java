/*
 * Drives one conversion run on a shared Session. It records an export request built from a summary
 * JSON, loads relations and lookup collections either through a BulkLoader or through the
 * session's relations repository, and converts namespaces. It then writes type definitions,
 * converted entities, an export-order entry and an export-result summary to an
 * EntityRelationsWriter. In bulk-loading mode the bulkLoader field is created only by
 * processRelations, and convertEntities and loadCollection then use it, so processRelations must
 * run first. processRelations, convertNamespaces, convertEntities and clear log any Exception and
 * do not rethrow it.
 */
package org.apache.atlas.tools.converter;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.impexp.AtlasExportResult;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.BackingStore.BulkLoader;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.NodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.models.ZipEntryMembers;
import org.apache.atlas.type.AtlasType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Converter  {
    private static final Logger LOG = LoggerFactory.getLogger(Converter.class);

    private final SpecsLoader specsLoader;
    /**
     * Option added to the export request's options by setInputSummary, so the stored request
     * carries this source format next to the summary's own keys.
     */
    private final String IMPORT_OPTIONS_KEY_ZIP_SOURCE_FORMAT = "format";
    private final String IMPORT_OPTIONS_VALUE_ZIP_SOURCE_FORMAT_VALUE = "zipSourceDirect";

    /**
     * Created lazily by convertEntities or process; clear does nothing while it is still null.
     */
    private EntityConverter entityConverter;
    private Session session;
    private RelationsRepository relationsRepository;
    /**
     * Accumulates the request, conversion metrics, the streamSize counter and the status, and is
     * serialized last by writeConversionSummary.
     */
    private final AtlasExportResult atlasExportResult;
    private BulkLoader bulkLoader;

    public Converter(Session session){
        this.session = session;
        this.relationsRepository = new RelationsRepository(session);
        this.specsLoader = new SpecsLoader();
        this.atlasExportResult = new AtlasExportResult();

        // Sets up the session's unique-name validator at construction, before any conversion
        // registers entities with it.
        this.session.setupUniqueNameValidator();
    }

    /**
     * Parses the summary into a MultiNodeContainer, adds the format option, and uses the
     * container's map as the options of a new export request; nothing is caught, so a parse
     * failure propagates after the "Done" log.
     */
    public void setInputSummary(String summaryJson) {
        try {
            LOG.info("Summary: Set: Starting...");
            MultiNodeContainer inputContainer = AtlasType.fromJson(summaryJson, MultiNodeContainer.class);

            AtlasExportRequest request = new AtlasExportRequest();
            inputContainer.set(IMPORT_OPTIONS_KEY_ZIP_SOURCE_FORMAT, IMPORT_OPTIONS_VALUE_ZIP_SOURCE_FORMAT_VALUE);
            request.setOptions(inputContainer.get());

            this.atlasExportResult.setRequest(request);

            LOG.info("{}", summaryJson);
        } finally {
            LOG.info("Summary: Set: Done!");
        }
    }

    /**
     * In bulk mode a new BulkLoader splits the stream for a later load; otherwise relations are
     * converted directly. Failures are only logged, so callers cannot tell whether this step
     * worked.
     */
    public void processRelations(InputStream inputStream) {
        try {
            LOG.info("Processing relations: Starting...");

            if(session.isBulkLoading()) {
                bulkLoader = new BulkLoader(session);
                bulkLoader.separate(inputStream);
            } else {
                RelationsReadConvertWrite relationsReadConvertWrite = new RelationsReadConvertWrite(session);
                relationsReadConvertWrite.convert(inputStream);
            }
        } catch (Exception exception) {
            LOG.error("Processing relations: Errors. Generated file may be unusable.", exception);
        } finally {
            LOG.info("Processing relations: Done!");
        }
    }

    public void convertNamespaces(String guidLookupJson, String guidToMasterSpecMapJson) {
        try {
            LOG.info("Converting: Namespaces: Starting...");
            NamespaceConverter converter = specsLoader.createNamespaceConverter(session);

            // The lookup JSON is an array of specs, while the second argument is a single map
            // object.
            MultiNodeContainer[] specs = AtlasType.fromJson(guidLookupJson, MultiNodeContainer[].class);
            MultiNodeContainer         map = AtlasType.fromJson(guidToMasterSpecMapJson, MultiNodeContainer.class);
            converter.convert(specs, map);
        } catch (Exception e) {
            LOG.error("Converting: Namespaces: Error!", e);
        } finally {
            LOG.info("Converting: Namespaces: Done!");
        }
    }

    /**
     * The order is fixed: bulk data is loaded, the converter is built, the type definitions and
     * then the entities are written, and the order entry and summary come last. This lets the
     * summary include the metrics and streamSize gathered by the earlier steps.
     */
    public void convertEntities(InputStream is, EntityRelationsWriter w) {
        try {
            LOG.info("Entities: Starting...");
            if(session.isBulkLoading()) {
                bulkLoader.load();
            }

            entityConverter = specsLoader.createEntityConverter(session);

            writeTypesDef(w);

            convertEntitiesInternal(is, w);

            // Takes the session order size after entity conversion, so it counts every guid
            // recorded during that pass.
            writeExportOrder(w, session.getOrder().size());

            writeConversionSummary(w);
        } catch (Exception exception) {
            LOG.error("Entities: Errors. Generated file may be unusable.", exception);
        } finally {
            LOG.info("Entities: Done!");
            // Flushes in finally, so partial output reaches the writer even when a step failed.
            w.flush();
        }
    }

    public void loadIdentityGuid(InputStream is) {
        loadCollection(is, "identity-guid-map");
    }

    public void loadGuidTypeMap(InputStream is) {
        loadCollection(is, "guid-type-map");
    }

    /**
     * Only IOException is caught. In bulk mode the collection is copied to a temporary location
     * for the bulk loader; otherwise it is loaded into the session's relations repository under
     * collectionName.
     */
    public void loadCollection(InputStream is, final String collectionName) {
        try {
            LOG.info("Writing: {}: Starting...", collectionName);

            if(this.session.isBulkLoading()) {
                this.bulkLoader.writeToTemporaryLocation(collectionName, is);
            } else {
                session.getRelationsRepository().loadMap(collectionName, is);
            }
        } catch (IOException exception) {
            LOG.error("Error copying collection: {}", collectionName, exception);
        } finally {
            LOG.info("Writing: {}: Done!", collectionName);
        }
    }

    /**
     * Serializes the session's type definitions as the typesdef entry; an IOException is logged,
     * not thrown, despite the signature.
     */
    public void writeTypesDef(EntityRelationsWriter w) throws IOException {
        try {
            LOG.info("Writing to ZIP: Type Definitions: Starting...");
            w.writeEntry(ZipEntryMembers.ENTRY_ATLAS_TYPESDEF.toString(), AtlasType.toJson(this.session.getAtlasTypesDef()));
        } catch (IOException e) {
            LOG.error("Writing to ZIP: Errors. Generated file may be unusable.", e);
        } finally {
            LOG.info("Writing to ZIP: Type Definitions: Done!");
            w.flush();
        }
    }

    private void convertEntitiesInternal(InputStream is, EntityRelationsWriter w) throws IOException {
        entityConverter.convert(is, w);
        // Metrics are read only after the streaming conversion has returned, so they cover the
        // whole input.
        atlasExportResult.setMetrics(this.entityConverter.getJobSummary().getMetrics());
    }

    private void writeConversionSummary(EntityRelationsWriter w) {
        try {
            LOG.info("Writing to ZIP: Summary: Starting...");
            // Status is set to SUCCESS regardless of what earlier steps logged, and the whole
            // result is then written as the export-info entry.
            this.atlasExportResult.setOperationStatus(AtlasExportResult.OperationStatus.SUCCESS);

            String fileContentInJson = AtlasType.toJson(this.atlasExportResult);
            w.writeEntry(ZipEntryMembers.ENTRY_ATLAS_EXPORT_INFO.toString(), fileContentInJson);
        } catch (Exception e) {
            LOG.error("Writing to ZIP: Errors. Generated file may be unusable.", e);
        } finally {
            LOG.info("Writing to ZIP: Summary: Done!");
            w.flush();
        }
    }

    /**
     * The order entry is always the empty JSON array; the count goes elsewhere. For size 120, it
     * writes "[]", increments the "streamSize" metric by 120 and calls setStreamSize(120).
     * Exceptions propagate to the caller.
     */
    public void writeExportOrder(EntityRelationsWriter w, int size) throws IOException {
        LOG.info("Writing to ZIP: Order: Starting...");
        try {
            final int streamSize = size;
            w.writeEntry(ZipEntryMembers.ENTRY_ATLAS_EXPORT_ORDER.toString(), "[]");
            this.atlasExportResult.incrementMeticsCounter("streamSize", streamSize);
            w.setStreamSize(streamSize);
        } finally {
            LOG.info("Writing to ZIP: Order: Done!");
            w.flush();
        }
    }

    @VisibleForTesting
    public List<AtlasEntity.AtlasEntityWithExtInfo> process(String inputJson) throws ConversionException {
        if(entityConverter == null) {
            entityConverter = specsLoader.createEntityConverter(session);
        }

        return convertFromJson(inputJson);
    }

    @VisibleForTesting
    List<AtlasEntity.AtlasEntityWithExtInfo> convertFromJson(String inputJson) throws ConversionException {
        final NodeContainer nc = AtlasType.fromJson(inputJson, NodeContainer.class);
        if (nc == null) {
            throw new ConversionException("Empty input encountered: " + inputJson);
        }

        List<AtlasEntity.AtlasEntityWithExtInfo> ret = new ArrayList<>();
        for (Entity incomingEntity : nc.getEntities()) {
            if(!incomingEntity.get().containsKey(Constants.INCOMING_FIELD_NAME_INTERNAL_TYPE)) {
                LOG.warn(String.format("Incoming entity: Incorrect format: %s", AtlasType.toJson(incomingEntity)));
                continue;
            }

            List<AtlasEntity.AtlasEntityWithExtInfo> convertedEntities = entityConverter.convert(incomingEntity);
            if(convertedEntities == null) {
                LOG.warn(String.format("Error converting: %s", AtlasType.toJson(incomingEntity)));
                continue;
            }

            // Registers names before adding, so later entities in this or further calls are
            // checked against them.
            session.getUniqueNameValidator().register(convertedEntities);
            ret.addAll(convertedEntities);
        }

        return ret;
    }

    public void clear() {
        try {
            LOG.info("Clean-up: Starting...");
            // Returns before clearing the session when no entity converter was ever created; the
            // finally block still logs "Done".
            if (this.entityConverter == null) return;

            this.entityConverter.clearValidationErrors();

            this.session.clear();
        } catch (Exception exception) {
            LOG.error("Clean-up: Error!", exception);
        } finally {
            LOG.info("Clean-up: Done!");
        }
    }
}
