/*
 * Sink for converted output. It holds bracketed entity and relation sections, named entries
 * carrying JSON text, flush and close calls, and a stream size recorded by Converter.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;

public interface EntityRelationsWriter {
    void startEntities() throws IOException;
    void writeEntity(String guid, Object o) throws IOException;
    void endEntities() throws IOException;
    void startRelations() throws IOException;
    void writeRelation(String guid, Object o) throws IOException;
    void endRelations() throws IOException;
    void close() throws IOException;

    void writeEntry(String entryName, String fileContentInJson) throws IOException;

    void flush();
    void flushAndClose() throws IOException;

    void setStreamSize(long streamSize);
}
