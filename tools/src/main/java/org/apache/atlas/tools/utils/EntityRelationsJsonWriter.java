/*
 * Streams entities and relations as a single JSON object with "entities" and "relations" array
 * fields. The constructor opens the object, and the start and end pairs open and close each array
 * around the write calls. close() ends the object, and flushAndClose() pushes the output and shuts
 * down the generator.
 */
package org.apache.atlas.tools.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.atlas.tools.converter.EntityRelationsWriter;

public class EntityRelationsJsonWriter implements EntityRelationsWriter {
    /**
     * One shared factory; MappingJsonFactory lets writeObject serialize arbitrary POJOs through
     * its codec.
     */
    private static final JsonFactory jsonFactory = new MappingJsonFactory();
    JsonGenerator jsonGenerator;

    public EntityRelationsJsonWriter(OutputStream stream) throws IOException {
        jsonGenerator = jsonFactory.createGenerator(stream);
        // The generator will not close the caller's stream when it is closed, so the stream stays
        // owned by the caller.
        jsonGenerator.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        jsonGenerator.writeStartObject();
    }

    @Override
    public void startEntities() throws IOException {
        jsonGenerator.writeArrayFieldStart("entities");
    }

    @Override
    public void writeEntity(String id, Object o) throws IOException {
        // The id is not written; only the serialized object goes into the current array.
        jsonGenerator.writeObject(o);
    }

    @Override
    public void endEntities() throws IOException {
        jsonGenerator.writeEndArray();
    }

    @Override
    public void startRelations() throws IOException {
        jsonGenerator.writeArrayFieldStart("relations");
    }

    @Override
    public void writeRelation(String id, Object o) throws IOException {
        jsonGenerator.writeObject(o);
    }

    @Override
    public void endRelations() throws IOException {
        jsonGenerator.writeEndArray();
    }

    @Override
    public void writeEntry(String name, String payload) throws IOException {
        // Writes the payload as a JSON string value; the name is not written.
        jsonGenerator.writeObject(payload);
    }

    @Override
    public void flush() {}

    @Override
    public void close() throws IOException {
        // With no generator there is no open object to end.
        if (jsonGenerator == null) {
            return;
        }

        // Completes the top-level object but leaves the generator open; flushAndClose must follow
        // to push buffered output.
        jsonGenerator.writeEndObject();
        flush();
    }

    @Override
    public void flushAndClose() throws IOException {
        jsonGenerator.flush();
        jsonGenerator.close();
    }

    @Override
    public void setStreamSize(long streamSize) {}
}
