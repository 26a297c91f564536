package org.apache.atlas.tools.BackingStore;

import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * The maps that hold a conversion's lookups, over MapDB: in memory, or in a file beside the
 * session's temporary files when the backing store is file-backed.
 */
public class BackingStoreProvider {
    private static final String STORE_FILE_SUFFIX = "-store.db";

    private final DB db;

    public BackingStoreProvider(boolean fileBacked, String temporaryFileWithoutExtension) {
        db = fileBacked ? DBMaker.fileDB(temporaryFileWithoutExtension + STORE_FILE_SUFFIX).fileDeleteAfterClose().make()
                        : DBMaker.memoryDB().make();
    }

    public ConcurrentMap<String, String> createMap(String name) {
        return db.hashMap(name, Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    /** A sorted map filled from keys given in ascending order (a bulk load). */
    public DB.TreeMapSink<String, String> createMapSink(String name) {
        return db.treeMap(name, Serializer.STRING, Serializer.STRING).createFromSink();
    }

    public void close() {
        if (!db.isClosed()) {
            db.close();
        }
    }
}
