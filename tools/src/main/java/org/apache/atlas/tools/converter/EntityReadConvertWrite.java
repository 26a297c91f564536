/*
 * Streams an entities/relations JSON input through a parser subclass, hands each entity to a
 * ConversionManager, and writes each finished result to an EntityRelationsWriter. Entities are
 * batched by type: when the incoming type differs from the previous one, it waits for the manager
 * to drain, writes pending results, flushes, and resets the session's unique-name validator and
 * the guid provider's type. Every result is counted as produced, processed and committed in a
 * JobSummary, and relations are ignored. start reads the whole stream and then closes the writer.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.JobSummary;
import org.apache.atlas.tools.models.Relation;
import org.apache.atlas.tools.pc.ConversionManager;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.apache.atlas.type.AtlasType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityReadConvertWrite {
    private static final Logger LOG = LoggerFactory.getLogger(EntityReadConvertWrite.class);

    /**
     * Both settings are read once, when the class is initialized.
     */
    private static final boolean PERFORM_QUALIFIED_NAME_VALIDATION = PropertiesUtils.getPerformQualifiedNameValidation();
    /**
     * Entity types whose written guids are also recorded in the session order.
     */
    private static final Set<String> TYPES_TO_CONSIDER_FOR_REFERENCE_STORING = PropertiesUtils.getTypesToConsiderForReferenceStore();

    private RelationsRepository relationsRepository;

    private final EntityRelationsWriter writer;
    private final Reader reader;
    private NodesToAtlasElementConverter converter;
    /**
     * Replaced by a new manager at the start of each entities section.
     */
    private ConversionManager manager;
    private final JobSummary jobSummary;

    private class Reader extends EntityRelationsParser {
        /**
         * Type of the most recent entity, used to detect where one type's batch ends.
         */
        private String currentEntityType;

        @Override
        protected void startEntities() {
            try {
                manager = new ConversionManager(relationsRepository, converter);
                writer.startEntities();
            } catch (IOException e) {
                LOG.error(String.format("Error: startEntities: %s", e.getMessage()), e);
                // Rethrown unchecked because the override cannot throw IOException; the parser's
                // read wraps it back into IOException.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        protected void processEntity(Entity incoming) {
            Entity e = incoming;
            // Entities with no properties are skipped and not counted as produced.
            if(e.get().size() == 0) return;

            String incomingEntityType = e.getType();
            // For input typed A, A, B, the first B waits for all A results before it is submitted.
            // A null type on either side skips this step, and because currentEntityType is then
            // overwritten, the typed entity after a null-typed one starts no new batch.
            if (currentEntityType != null && incomingEntityType != null &&
                    !currentEntityType.equals(incomingEntityType)) {
                LOG.info("Waiting for: {} to complete...", currentEntityType);
                manager.drain();

                extractResults();

                writer.flush();

                // Clearing the validator limits qualified-name uniqueness checks to one type's
                // batch.
                converter.session.getUniqueNameValidator().clear();
                converter.session.getGuidProvider().setType(incomingEntityType);
            }

            currentEntityType = incomingEntityType;
            manager.checkProduce(e);

            jobSummary.incrementProduced(currentEntityType);

            // Writes whatever results are ready after each entity instead of holding them until
            // the batch ends.
            extractResults();
        }

        @Override
        protected void processRelation(Relation relation) {
        }

        @Override
        protected void endEntities() {
            try {
                LOG.info("Waiting to end...");
                manager.drain();
                extractResults();

                shutdownConversionManager();

                writer.endEntities();
            } catch (IOException e) {
                LOG.error(String.format("Error: endEntities: %s", e.getMessage()), e);
            } catch (InterruptedException e) {
                LOG.error("manager.shutdown: Interrupted!", e);
            }
        }

        @Override
        protected void startRelations() {
        }

        @Override
        protected void endRelations() {
        }

        /**
         * Polls until the queue is empty. Non-entity items and duplicates are counted as processed
         * but not committed and not written. Any exception ends the run.
         */
        private void extractResults() {
            try {
                while (true) {
                    Object o = manager.getResults().poll();
                    if (o == null) {
                        break;
                    }

                    if (!(o instanceof AtlasEntity.AtlasEntityWithExtInfo)) {
                        LOG.error("Results contain unexpected item.");
                        continue;
                    }

                    AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = (AtlasEntity.AtlasEntityWithExtInfo) o;
                    String entityGuid = entityWithExtInfo.getEntity().getGuid();
                    String typeName = entityWithExtInfo.getEntity().getTypeName();

                    jobSummary.incrementProcessed(typeName);

                    // With validation off, every entity is registered and committed. A duplicate
                    // is counted as processed but never committed or written.
                    if(PERFORM_QUALIFIED_NAME_VALIDATION &&
                            !converter.session.getUniqueNameValidator().validate(entityWithExtInfo) ) {
                        LOG.warn("Duplicate qualifiedName found: {} - {} - {}", entityGuid,
                                currentEntityType, AtlasType.toJson(entityWithExtInfo));
                        continue;
                    } else {
                        converter.session.getUniqueNameValidator().register(entityWithExtInfo);
                    }

                    jobSummary.incrementCommitted(typeName);
                    writeEntityInfo(typeName, entityWithExtInfo, entityGuid);
                }
            } catch (Exception e) {
                LOG.error("Error extracting results.", e);
                // This propagates out of processEntity and endEntities into the parser's read,
                // which rethrows it as IOException.
                throw new IllegalStateException("Error extracting results.", e);
            }
        }

        private void shutdownConversionManager() throws InterruptedException {
            LOG.info("Conversion Manager: Shutdown: Started...");
            manager.shutdown();
            converter.clear();
            LOG.info("Conversion Manager: Shutdown: Done!");
        }

        private void writeEntityInfo(String entityType, AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo, String entityGuid) throws IOException {
            // Each committed entity is written; only the configured types also add their guid and
            // type to the session order.
            writer.writeEntity(entityGuid, entityWithExtInfo);
            if(!TYPES_TO_CONSIDER_FOR_REFERENCE_STORING.contains(entityType)) return;

            converter.session.addOrder(entityGuid, entityType);
        }
    }

    public EntityReadConvertWrite(RelationsRepository relationsRepository, EntityRelationsWriter writer, NodesToAtlasElementConverter converter) {
        this.relationsRepository = relationsRepository;
        this.converter = converter;
        this.writer = writer;
        this.reader = new Reader();
        this.jobSummary = new JobSummary();
    }

    /**
     * Closes the writer whether read succeeds or throws.
     */
    public void start(InputStream is) throws IOException {
        try {
            this.reader.read(is);
        } finally {
            this.writer.close();
        }
    }

    public JobSummary getJobSummary() {
        return this.jobSummary;
    }
}
