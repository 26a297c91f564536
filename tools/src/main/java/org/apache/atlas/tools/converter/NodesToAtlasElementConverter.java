/*
 * Dispatches incoming Entities to the NodeToAtlasEntity converters registered for their type and
 * packages the results as AtlasEntityWithExtInfo lists. addSpecs groups converters by the spec's
 * source type. getConverterKey picks a key from the entity's internal type, or from the internal
 * type and the type joined by a colon. convert runs every converter under that key, and
 * getAtlasEntityWithExtInfo either folds the results into one entity with referred entities or
 * returns them separately. All converters share one type registry and factory, built from the
 * types definition given to the constructor.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.JobSummary;
import org.apache.atlas.tools.models.Relation;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.AtlasTypeRegistryUtils;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesToAtlasElementConverter implements EntityConverter {
    private static final Logger LOG = LoggerFactory.getLogger(NodesToAtlasElementConverter.class);

    /**
     * Maps a source-type key to its converters; several Specs with the same source type each add a
     * converter, and all of them run for one entity.
     */
    private final Map<String, List<NodeToAtlasEntity>> nodeConvertersMap = new ConcurrentHashMap<>();
    protected Session session;
    private AtlasTypeRegistry atlasTypeRegistry;
    private final AtlasTypeFactory atlasTypeFactory;
    private final ReferenceValidator referenceValidator;
    private JobSummary jobSummary;

    public NodesToAtlasElementConverter(Session session, AtlasTypesDef typesdef) {
        this.session = session;

        this.atlasTypeRegistry = AtlasTypeRegistryUtils.getAtlasTypeRegistry(typesdef);
        this.atlasTypeFactory = new AtlasTypeFactory(atlasTypeRegistry);
        this.referenceValidator = new ReferenceValidator(session);
    }

    public void addSpecs(Specs specs) {
        // String.format turns a null source type into the key "null".
        String key = String.format("%s", specs.getSourceType());
        if (!nodeConvertersMap.containsKey(key))
            nodeConvertersMap.put(key, new ArrayList<>());

        nodeConvertersMap.get(key).add(new NodeToAtlasEntity(session, atlasTypeFactory, specs));
    }

    public boolean hasConverter(Entity incomingEntity) {
        // Applies the same checks as convert, so true means convert will find a converter list for
        // the entity.
        if (MapUtils.isEmpty(incomingEntity.get())) {
            return false;
        }

        String converterKey = getConverterKey(incomingEntity);
        if (StringUtils.isEmpty(converterKey)) {
            return false;
        }

        return nodeConvertersMap.containsKey(converterKey);
    }

    public List<AtlasEntity.AtlasEntityWithExtInfo> convert(Entity incomingEntity) {
        if (MapUtils.isEmpty(incomingEntity.get())) {
            LOG.warn(String.format("Incoming entity: Empty: %s", AtlasType.toJson(incomingEntity)));
            return null;
        }

        // An empty key means the entity lacked a needed type field or no registered converter
        // matched; getConverterKey has already logged which.
        String converterKey = getConverterKey(incomingEntity);
        if (StringUtils.isEmpty(converterKey))
            return null;

        AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo = new AtlasEntity.AtlasEntitiesWithExtInfo();

        // Each converter overwrites this flag, so the last converter in the list decides how the
        // results are packaged.
        boolean shouldCombineEntities = true;

        for (NodeToAtlasElement nodeToElement : nodeConvertersMap.get(converterKey)) {
            if (nodeToElement == null) {
                LOG.error(String.format("No appropriate converter available for type: %s", converterKey));
            }

            NodeToAtlasEntity nodeToEntity = (NodeToAtlasEntity) nodeToElement;

            shouldCombineEntities = nodeToElement.shouldCombineConvertedEntities();
            // A converter whose entity failed validation returns null here; the result is added
            // either way, so position 0 always holds the first converter's result.
            AtlasEntity entity = nodeToEntity.convert(incomingEntity);

            entitiesWithExtInfo.addEntity(entity);
        }

        return getAtlasEntityWithExtInfo(shouldCombineEntities, entitiesWithExtInfo);
    }

    private String getConverterKey(Entity incomingEntity) {
        // Lookup has two levels: first the internal type alone, e.g. "A", and only if no converter
        // is registered for that, "A:B" built from the internal type and the type. A missing field
        // at either step gives "" and an error log.
        if (!incomingEntity.get().containsKey(Constants.INCOMING_FIELD_NAME_INTERNAL_TYPE)) {
            LOG.error(String.format("Entity: Does not have %s: %s", Constants.INCOMING_FIELD_NAME_INTERNAL_TYPE, AtlasType.toJson(incomingEntity)));
            return "";
        }

        String incomingEntityInternalType = (String) incomingEntity.get().get(Constants.INCOMING_FIELD_NAME_INTERNAL_TYPE);

        String key = incomingEntityInternalType;
        if (nodeConvertersMap.containsKey(key))
            return key;

        if (!incomingEntity.get().containsKey(Constants.INCOMING_FIELD_NAME_TYPE)) {
            LOG.error(String.format("Attempting to retrieve 2nd level key. Entity: Does not have %s: %s", Constants.INCOMING_FIELD_NAME_TYPE, AtlasType.toJson(incomingEntity)));
            return "";
        }

        String incomingEntityType = (String) incomingEntity.get().get(Constants.INCOMING_FIELD_NAME_TYPE);

        key = String.format("%s:%s", incomingEntityInternalType, incomingEntityType);
        if (nodeConvertersMap.containsKey(key))
            return key;

        LOG.debug(String.format("No converter found for type: %s.", incomingEntityInternalType));

        return "";
    }

    public void convert(Relation relation) throws ConversionException {

    }

    private List<AtlasEntity.AtlasEntityWithExtInfo> getAtlasEntityWithExtInfo(boolean shouldCombineEntities, AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) {
        // Combined: the first converter's entity becomes the main one, and each later non-null
        // entity becomes its referred entity, giving a one-element list. An empty list is returned
        // when the first entity is null.
        if (shouldCombineEntities) {
            AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(entitiesWithExtInfo.getEntities().get(0));
            if (entityWithExtInfo == null || entityWithExtInfo.getEntity() == null)
                return Collections.emptyList();

            for (int i = 1; i < entitiesWithExtInfo.getEntities().size(); i++) {
                // A converter whose entity failed validation gives null, which is left out
                if (entitiesWithExtInfo.getEntities().get(i) != null) {
                    entityWithExtInfo.addReferredEntity(entitiesWithExtInfo.getEntities().get(i));
                }
            }

            return Collections.singletonList(entityWithExtInfo);
        }

        // Separate: each non-null entity is wrapped on its own, so three converters with one
        // validation failure give two results.
        List<AtlasEntity.AtlasEntityWithExtInfo> entityWithExtInfos = new ArrayList<>();
        for (AtlasEntity entity : entitiesWithExtInfo.getEntities()) {
            if (entity == null)
                continue;

            entityWithExtInfos.add(new AtlasEntity.AtlasEntityWithExtInfo(entity));
        }

        return entityWithExtInfos;
    }

    public void convert(InputStream inputStream, EntityRelationsWriter writer) throws IOException {
        // The reader-writer gets the session's relations repository and uses this object as its
        // per-entity converter.
        EntityReadConvertWrite entityReadConvertWrite = new EntityReadConvertWrite(this.session.getRelationsRepository(), writer, this);
        entityReadConvertWrite.start(inputStream);

        // The summary is stored only after start returns, so getJobSummary gives null until a
        // stream has been converted.
        setJobSummary(entityReadConvertWrite.getJobSummary());
    }

    private void setJobSummary(JobSummary jobSummary) {
        this.jobSummary = jobSummary;
    }

    public JobSummary getJobSummary() {
        return this.jobSummary;
    }

    public String getTypesDef() {
        // Rebuilds a types definition from all enum, struct, classification, entity and
        // relationship definitions in the registry and returns it as JSON.
        AtlasTypesDef typesDef = new AtlasTypesDef(
                new ArrayList<>(atlasTypeRegistry.getAllEnumDefs()),
                new ArrayList<>(atlasTypeRegistry.getAllStructDefs()),
                new ArrayList<>(atlasTypeRegistry.getAllClassificationDefs()),
                new ArrayList<>(atlasTypeRegistry.getAllEntityDefs()),
                new ArrayList<>(atlasTypeRegistry.getAllRelationshipDefs())
        );

        return AtlasType.toJson(typesDef);
    }

    public Set<String> getOrder() {
        // The order comes from the keys of the session's order map, not from the registered specs.
        return session.getOrder().keySet();
    }

    @Override
    public void clearValidationErrors() {

    }

    public boolean isValid(AtlasEntity.AtlasEntityWithExtInfo entityWithExtInfo) {
        // May rewrite the entity's relationship attributes in place while checking them.
        return referenceValidator.isValid(entityWithExtInfo);
    }

    public void clear() {
        
    }
}
