/*
 * Writes converter output into a zip archive: entities are streamed one by one into a single
 * entities.json array, while named payloads and relations each get their own .json entry. Calls
 * must go startEntities, writeEntity for each entity, then endEntities, with other entries written
 * outside that window, because putNextEntry on ZipOutputStream closes whichever entry is open.
 * Entity counts go into the archive comment, which has to be set before flushAndClose finishes the
 * archive.
 */
package org.apache.atlas.tools.writers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.atlas.tools.converter.EntityRelationsWriter;
import org.apache.atlas.type.AtlasType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasZipWriter implements EntityRelationsWriter {
    private static final Logger LOG = LoggerFactory.getLogger(AtlasZipWriter.class);
    private static final String JSON_ARRAY_START = "[";
    private static final String JSON_COMMA = ",";
    private static final String EXT_JSON = ".json";
    private static final String JSON_EMPTY_OBJECT = "{}";
    private static final String JSON_ARRAY_END = "]";

    private final ZipOutputStream zipOutputStream;
    /**
     * Archive comment as JSON; e.g. setStreamSizeAndTotal(500, 1200) gives {"entitiesCount":500,
     * "total":1200}, and setStreamSize puts -1 in total.
     */
    private String ZIP_FILE_COMMENT_FORMAT = "{\"entitiesCount\":%d, \"total\":%d}";

    public AtlasZipWriter(OutputStream outputStream) {
        this.zipOutputStream = new ZipOutputStream(outputStream);
    }

    @Override
    public void startEntities() throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry("entities.json"));
        writeBytes(JSON_ARRAY_START);
    }

    @Override
    public void writeEntity(String id, Object entity) throws IOException {
        // Each entity is followed by a comma, leaving a trailing comma that endEntities balances.
        writeBytes(AtlasType.toJson(entity) + JSON_COMMA);
    }

    @Override
    public void writeEntry(String name, String payload) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(name + EXT_JSON));
        writeBytes(payload);
        zipOutputStream.closeEntry();
    }

    private void writeBytes(String payload) throws IOException {
        // UTF-8, as ResourceUtils reads it back.
        zipOutputStream.write(payload.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void endEntities() throws IOException {
        // Closing with an empty object after the last comma keeps the array valid JSON: two
        // entities become [e1,e2,{}], and none at all gives [{}].
        writeBytes(JSON_EMPTY_OBJECT);
        writeBytes(JSON_ARRAY_END);
        this.close();
    }

    @Override
    public void startRelations() throws IOException {

    }

    @Override
    public void writeRelation(String id, Object relation) throws IOException{
        // Each relation becomes its own entry named after its id, e.g. id r1 becomes r1.json.
        writeEntry(id, AtlasType.toJson(relation));
    }

    @Override
    public void endRelations() throws IOException {

    }

    @Override
    public void close() throws IOException {
        // Only the open entry is closed; the archive and the underlying stream stay open until
        // flushAndClose.
        zipOutputStream.closeEntry();
    }

    @Override
    public void flush() {
        try {
            zipOutputStream.flush();
        } catch (IOException e) {
            LOG.error("Error: Flush: ", e);
        }
    }

    @Override
    public void setStreamSize(long size) {
        zipOutputStream.setComment(String.format(ZIP_FILE_COMMENT_FORMAT, size, -1));
    }

    @Override
    public void flushAndClose() throws IOException {
        LOG.info("Flush: Starting...");
        zipOutputStream.flush();
        // Closing the ZipOutputStream writes the central directory with the comment and closes the
        // stream passed to the constructor.
        zipOutputStream.close();
        LOG.info("Flush: Done!");
    }

    public void setStreamSizeAndTotal(int streamSize, long total) {
        zipOutputStream.setComment(String.format(ZIP_FILE_COMMENT_FORMAT, streamSize, total));
    }
}
