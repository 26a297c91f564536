/*
 * Reads an entities-and-relations stream and forwards only its relations to a RelationsManager
 * built on the session's relations repository, counting each one in a JobSummary.
 * convert(InputStream) drives the inner Reader, whose entity callbacks do nothing. startRelations
 * creates the manager, processRelation hands each typed relation to it, and endRelations drains it
 * and shuts it down. The parser must therefore call them in that order.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.JobSummary;
import org.apache.atlas.tools.models.Relation;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.pc.RelationsManager;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationsReadConvertWrite implements EntityConverter {
    private static final Logger LOG = LoggerFactory.getLogger(RelationsReadConvertWrite.class);

    private final Session session;
    /**
     * Created once per instance, so counts add up across several convert calls on the same object.
     */
    private final JobSummary jobSummary;

    public RelationsReadConvertWrite(Session session) {
        this.session = session;
        this.jobSummary = new JobSummary();
    }

    public void convert(InputStream inputStream) throws IOException {
        Reader converterReaderWriter = new Reader();
        converterReaderWriter.read(inputStream);
    }

    private class Reader extends EntityRelationsParser {
        /**
         * Null until startRelations runs; processRelation and endRelations rely on it having been
         * set.
         */
        private RelationsManager manager;

        public Reader() {

        }

        @Override
        protected void startEntities() {
        }

        @Override
        protected void processEntity(Entity entity) {
        }

        @Override
        protected void endEntities() {

        }

        @Override
        protected void startRelations() {
            LOG.info("Relations: Starting...");
            manager = new RelationsManager(session.getRelationsRepository());
        }

        @Override
        protected void processRelation(Relation relation) {
            // Relations without a type are skipped and not counted, since the type is the
            // summary's counting key.
            if (relation == null || StringUtils.isEmpty(relation.getType())) {
                return;
            }

            String type = relation.getType();

            // Produced is counted before the hand-off and committed after it, so if produce
            // throws, the two counts differ for that type.
            jobSummary.incrementProduced(type);
            manager.produce(new Relation(relation.get()));
            jobSummary.incrementCommitted(type);
        }

        @Override
        protected void endRelations() {
            try {
                LOG.info("Relations: Drain: Starting...");
                // Drain runs before shutdown so queued relations are handled before the manager
                // stops; an interrupt skips shutdown and is passed on to the caller's thread.
                manager.drain();
                LOG.info("Relations: Drain: Done!");

                manager.shutdown();
            } catch (InterruptedException e) {
                LOG.error("RelationsManager: Shutdown: Interrupted!", e);
                Thread.currentThread().interrupt();
            } finally {
                LOG.info("Relations: Done!");
            }
        }
    }

    /**
     * The EntityConverter methods from here on do no conversion; relations are handled only
     * through convert(InputStream) above.
     */
    @Override
    public String getTypesDef() {
        return null;
    }

    @Override
    public Set<String> getOrder() {
        return null;
    }

    @Override
    public void clearValidationErrors() {

    }

    @Override
    public void addSpecs(Specs specs) {
    }

    @Override
    public List<AtlasEntity.AtlasEntityWithExtInfo> convert(Entity incomingEntity) throws ConversionException {
        return null;
    }

    @Override
    public void convert(Relation relation) throws ConversionException {

    }

    @Override
    public void convert(InputStream inputStream, EntityRelationsWriter writer) throws IOException {

    }

    @Override
    public boolean hasConverter(Entity entity) {
        // Reports a converter for every entity, including an empty or null one.
        return true;
    }

    public boolean isValid(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo) {
        return true;
    }

    public JobSummary getJobSummary() {
        // Returns the same summary object that processRelation keeps updating.
        return this.jobSummary;
    }
}
