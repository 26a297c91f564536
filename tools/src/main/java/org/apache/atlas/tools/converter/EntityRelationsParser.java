/*
 * Streams a JSON object whose top-level fields are "entities" and "relations", each an array of
 * objects, using Jackson's token parser. Each array element becomes an Entity or Relation map and
 * goes to an abstract callback, bracketed by start and end hooks. Subclasses supply every hook.
 * The two instances held from construction only pick which concrete type is built. Any other
 * top-level field stops the read, and every exception leaves read as an IOException.
 */
package org.apache.atlas.tools.converter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.NameValuePairEntity;
import org.apache.atlas.tools.models.Relation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityRelationsParser {
    private static final Logger LOG = LoggerFactory.getLogger(EntityRelationsParser.class);

    /**
     * Used only for its simple class name, which selects the type built for each element of its
     * section.
     */
    private final Entity entity;
    private final Relation relation;

    private static final String FIELD_ENTITIES = "entities";
    private static final String FIELD_RELATIONS = "relations";

    protected EntityRelationsParser() {
        this.entity = new Entity();
        this.relation  = new Relation();
    }

    public void read(InputStream fs) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();

        try (JsonParser parser = factory.createParser(fs)) {

            // read '{'
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                // A missing name maps to the empty string, which falls to the default case and
                // fails.
                String fieldName = parser.getCurrentName() == null ? "" : parser.getCurrentName();
                switch (fieldName) {
                    // Sections are handled in input order, and a section name that repeats is
                    // processed again with fresh start and end calls.
                    case FIELD_ENTITIES:
                        startEntities();
                        processNameValueEntity(mapper, parser, entity,x -> processEntity(x));
                        endEntities();
                        break;
                    case FIELD_RELATIONS:
                        startRelations();
                        processNameValueEntity(mapper, parser, relation, x->processRelation(x));
                        endRelations();
                        break;

                    default:
                        throw new IllegalStateException(String.format("Unexpected token - %s", fieldName));
                }
            }
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    protected abstract void processEntity(Entity entity);
    protected abstract void processRelation(Relation relation);

    protected abstract void endEntities();
    protected abstract void startEntities();

    protected abstract void endRelations();
    protected abstract void startRelations();

    /**
     * Consumes one array. For [ {"a":1}, {"b":2} ] the first nextToken passes '[', each loop stops
     * on '{', and readValueAsTree consumes the whole element, so the consumer runs twice.
     */
    private <T extends NameValuePairEntity> void processNameValueEntity(ObjectMapper mapper, JsonParser parser,
                                        T nameValuePairEntity, Consumer<T> consumer) throws IOException {
        String simpleClassName = nameValuePairEntity.getClass().getSimpleName();

        // read '['
        parser.nextToken();

        while (parser.nextToken() != JsonToken.END_ARRAY) {
            consumer.accept(createDerivedNameValuePairEntity(simpleClassName, getPropertiesMap(mapper, parser)));
        }
    }

    /**
     * The cast is unchecked: the returned type follows entityType, not T.
     */
    private <T extends NameValuePairEntity> T createDerivedNameValuePairEntity(String entityType, Map<String, Object> propertiesMap) {
        switch (entityType) {
            case "Entity":
                return (T) new Entity(propertiesMap);
            case "Relation":
                return (T) new Relation(propertiesMap);

            default:
                throw new RuntimeException(String.format("Creation of entityType: {}, not supported!", entityType));
        }
    }

    /**
     * On a failed element this logs the error and returns null, which the caller passes straight
     * into the Entity or Relation constructor.
     */
    private Map<String, Object> getPropertiesMap(ObjectMapper mapper, JsonParser parser) throws IOException {
        try {
            JsonNode entity = parser.readValueAsTree();
            return (Map<String, Object>) mapper.convertValue(entity, Map.class);
        } catch (Exception ex) {
            LOG.error("Error parsing: {}", ex);
            return null;
        }
    }
}
