/*
 * Bulk-loads one sorted CSV file, "<base>-<collection>-sorted.csv" under the session's temporary
 * path, into a MapDB tree map on a background thread. The create factories build a loader and
 * start loading at once; getResult later blocks until that thread ends and hands back the map.
 * Rows sharing a key are merged, and a SinkEntryWriter chosen at construction decides whether
 * values or only keys are stored. A load error yields an empty map rather than an exception.
 * deleteTemporarySortedCsvFiles removes the sorted inputs afterwards.
 */
package org.apache.atlas.tools.BackingStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.atlas.tools.models.Session;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.mapdb.DB;
import org.mapdb.DBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SinkLoader {
    private static final Logger LOG = LoggerFactory.getLogger(SinkLoader.class);
    private static final String SORTED_FILE_NAME_FORMAT = "%s-%s-sorted.csv";
    private static final int CSV_RECORD_KEY_INDEX = 0;
    private static final int CSV_RECORD_VALUE_INDEX = 1;
    private static final String STR_CLOSE_OPEN_BRACKET = "][";

    private final SinkEntryWriter sinkEntryWriter;
    private final String fileName;
    private final Session session;
    /**
     * Written by the load thread and read only after getResult joins it; the join makes that write
     * visible to the caller.
     */
    private ConcurrentMap<String, String> result;
    private Thread thread;

    private SinkLoader(Session session, boolean keysOnly) {
        this.session = session;
        this.fileName = session.getTemporaryFileToWriteWithoutExtension();
        // With keysOnly every key is stored with an empty value; otherwise the merged value is
        // stored.
        sinkEntryWriter = (keysOnly) ? new SinkKeyWriter() : new SinkKeyValueWriter();
    }

    public void loadAsync(String collection, String collectionInDB) {
        // Only IOException is caught here, because loadInternal already turns other failures into
        // an empty map.
        thread = new Thread(() -> {
            try {
                result = loadInternal(this.fileName, collection, collectionInDB);
            } catch (IOException exception) {
                LOG.error("Error loading: {}.", exception);
            }
        });

        thread.start();
    }

    public ConcurrentMap<String, String> getResult() {
        try {
            // Blocks until loading finishes; an interrupt while waiting returns an empty map
            // instead of a partial result.
            thread.join();
        } catch (InterruptedException e) {
            return new ConcurrentHashMap<>();
        }
        return result;
    }

    private ConcurrentMap<String, String> loadInternal(String fileName, String collectionName, String collectionNameForDB) throws IOException {
        String sortedCsvInput = String.format(SORTED_FILE_NAME_FORMAT, fileName, collectionName);
        BufferedReader bufferedReader = null;
        DB.TreeMapSink sink = null;

        try {
            LOG.info("{} - {}: Load: Starting...", collectionName, collectionNameForDB);
            // The input must already be sorted by key, because the tree map sink only accepts keys
            // in ascending order.
            bufferedReader = new BufferedReader(new FileReader(sortedCsvInput));
            sink = populateSink(collectionNameForDB, sortedCsvInput, bufferedReader);
            // create() finishes the bulk load and returns the built map.
            return (ConcurrentMap) sink.create();
        } catch (Exception ex) {
            LOG.error("Error loading collection: {}", collectionName, ex);
            // Any failure, including a missing sorted file, gives an empty map, the same as a
            // collection with no rows.
            return new ConcurrentHashMap<>();
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }

            LOG.info("{} - {}: Load: Done!", collectionName, collectionNameForDB);
        }
    }

    private DB.TreeMapSink<String, String> populateSink(String collectionNameForDB, String sortedCsvInput, BufferedReader bufferedReader) throws IOException {
        DB.TreeMapSink<String, String> sink = session.getBackingStoreProvider().createMapSink(collectionNameForDB);
        CSVParser csvParser = new CSVParser(bufferedReader, CSVFormat.DEFAULT);

        try {
            // Counts entries handed to the sink, not CSV rows, so it gives only a rough position
            // in the error log.
            int lineNumber = 0;
            // Holds at most two rows, the pending one and the one just read, so a row is written
            // only once the next key is known. For rows (k1,[a]), (k1,[b]), (k2,[c]): the second
            // row merges into the first giving k1 -> [a][b]; the third differs, so k1 is written
            // and k2 stays pending until the drain below.
            Queue<Object[]> peekQueue = new LinkedList<>();

            for (CSVRecord csvRecord : csvParser) {
                try {
                    if (csvRecord == null) {
                        continue;
                    }

                    String key = csvRecord.get(CSV_RECORD_KEY_INDEX);
                    StringBuilder sbValue = new StringBuilder(csvRecord.get(CSV_RECORD_VALUE_INDEX));
                    peekQueue.add(new Object[]{key, sbValue});

                    if (peekQueue.size() <= 1) {
                        continue;
                    }

                    Object[] current = peekQueue.poll();
                    Object[] next = peekQueue.peek();

                    // consecutive rows with the same key are merged into one entry
                    if (next[0].equals(current[0])) {
                        // The next row is removed and its value appended to the current one, and
                        // current goes back into the queue so it can absorb further rows with the
                        // same key.
                        current[1] = mergeValue(current[1], peekQueue.poll()[1]);
                        peekQueue.add(current);
                        continue;
                    }

                    lineNumber++;
                    addToSink(sink, current);
                } catch(DBException.NotSorted e) {
                    LOG.error("BulkLoader: Keys not sorted: {} - {}: line number: {}", collectionNameForDB, sortedCsvInput, lineNumber, e);
                }
            }

            Object[] temp;
            // Writes the last pending row, which the loop never reaches because no later row
            // follows it.
            while((temp = peekQueue.poll()) != null) {
                addToSink(sink, temp);
            }
        } finally {
            if (csvParser != null) {
                csvParser.close();
            }
        }

        return sink;
    }

    private void addToSink(DB.TreeMapSink<String, String> sink, Object[] current) {
        sinkEntryWriter.write(sink, current);
    }

    private Object mergeValue(Object current, Object next) {
        // Appends in place, so the current StringBuilder grows: [a] then [b] become [a][b].
        return ((StringBuilder) current).append(next.toString());
    }

    public static void deleteTemporarySortedCsvFiles(Session session, String[] collectionNames) {
        String baseFilePath = session.getTemporaryFileToWriteWithoutExtension();

        for (String collectionName : collectionNames) {
            String sortedCsvInput = String.format(SORTED_FILE_NAME_FORMAT, baseFilePath, collectionName);
            // deleteQuietly ignores files that are missing or cannot be removed.
            FileUtils.deleteQuietly(new File(sortedCsvInput));
        }
    }

    /**
     * Stores values, using the same name for the file and the map.
     */
    public static SinkLoader create(Session session, String collection) {
        SinkLoader sl = new SinkLoader(session, false);
        sl.loadAsync(collection, collection);
        return sl;
    }

    /**
     * Keys only; collectionInDB names the map while collection still selects the file.
     */
    public static SinkLoader create(Session session, String collection, String collectionInDB) {
        SinkLoader sl = new SinkLoader(session, true);
        sl.loadAsync(collection, collectionInDB);
        return sl;
    }

    private interface SinkEntryWriter {
        void write(DB.TreeMapSink<String, String> sink, Object[] current);
    }

    private class SinkKeyWriter implements SinkEntryWriter {
        @Override
        public void write(DB.TreeMapSink<String, String> sink, Object[] current) {
            String key = (String) current[0];
            // Rows with an empty key are dropped, and each remaining key maps to an empty string.
            if (StringUtils.isEmpty(key)) {
                return;
            }

            sink.put(key, "");
        }
    }

    private class SinkKeyValueWriter implements SinkEntryWriter {
        @Override
        public void write(DB.TreeMapSink<String, String> sink, Object[] current) {
            String key = (String) current[0];
            if (StringUtils.isEmpty(key)) {
                return;
            }

            String value = ((StringBuilder) current[1]).toString();
            // Entries whose merged value is empty are skipped entirely.
            if (StringUtils.isEmpty(value)) {
                return;
            }

            // joins the bracketed lists of merged rows into one list
            sink.put(key, StringUtils.replace(value, STR_CLOSE_OPEN_BRACKET, " "));
        }
    }
}
