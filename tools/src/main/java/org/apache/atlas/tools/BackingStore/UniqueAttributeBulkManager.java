/*
 * Collects qualified-name and guid pairs for selected types into a CSV temp file instead of
 * memory, then on validation closes that file, sorts it with FileSortAndMerge, loads it through
 * SinkLoader into the inherited map and opens a new writer before delegating to the parent check.
 * The open writer is shared state: adds need it, and each validate replaces it.
 */
package org.apache.atlas.tools.BackingStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.tools.models.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueAttributeBulkManager extends UniqueAttributeManager {
    private static final Logger LOG = LoggerFactory.getLogger(UniqueAttributeBulkManager.class);
    private static final String FILE_PREFIX_ID_UNIQUE_ATTR = "id-uniq";
    private static final String FILE_PREFIX_UNIQUE_ATTR_ID = "uniq-id";

    // Writer
    private final String temporaryFileToWriteWithoutExtension;
    private String typeQualifiedNameGuidFileName;

    private BufferedWriter typeQualifiedNameGuidBufferedWriter;

    // Reader
    private SinkLoader sinkLoader = new SinkLoader();

    /**
     * The file name must be set before initWriter, because the writer opens that path.
     */
    public UniqueAttributeBulkManager(Session session) {
        super(session);

        temporaryFileToWriteWithoutExtension = session.getTemporaryFileToWriteWithoutExtension();
        setTempFileNameForQualifiedNameGuidFile();
        initWriter();
    }

    private void setTempFileNameForQualifiedNameGuidFile() {
        // For a base of "/tmp/run" this gives "/tmp/run-uniq-id.csv".
        typeQualifiedNameGuidFileName = String.format("%s-%s.csv", temporaryFileToWriteWithoutExtension, FILE_PREFIX_UNIQUE_ATTR_ID);
    }

    private void initWriter() {
        typeQualifiedNameGuidBufferedWriter = getWriter(typeQualifiedNameGuidFileName);
    }

    /**
     * Only types in TYPES_TO_CONSIDER_FOR_QUALIFIED_NAME_VALIDATION_CHECK are recorded; a write
     * error is logged and that pair is skipped.
     */
    @Override
    protected void addToQualifiedNameId(String guid, final String typeName, String qualifiedName) {
        try {
            if (!TYPES_TO_CONSIDER_FOR_QUALIFIED_NAME_VALIDATION_CHECK.contains(typeName)) {
                return;
            }

            // For qualified name "db.t" and guid "g1" the line is db.t,"g1" followed by the
            // platform line separator.
            typeQualifiedNameGuidBufferedWriter.write(getKeyValue(qualifiedName, guid));
        } catch (IOException e) {
            LOG.error("UniqueAttributeManager: Error writing: {}: {} - {}", FILE_PREFIX_UNIQUE_ATTR_ID, typeName, guid, e);
        }
    }

    @Override
    public boolean validate(final String typeName) {
        // The map is rebuilt from the file on every call, so the parent check sees the pairs
        // written since the previous load.
        loadQualifiedNameIdMap();
        return super.validate(typeName);
    }

    private BufferedWriter getWriter(final String fileName) {
        BufferedWriter bufferedWriter = getBufferedWriter(fileName);
        return bufferedWriter;
    }

    private void loadQualifiedNameIdMap() {
        // Closing first flushes buffered lines to disk so the sort sees them; reopening afterwards
        // truncates the file, so later adds start a new batch.
        closeFile();
        sortFile();
        loadQualifiedNameIdMapViaSink();
        initWriter();
    }

    private void loadQualifiedNameIdMapViaSink() {
        String unsortedFile = typeQualifiedNameGuidFileName;
        try {
            // The sorted file is read back and its result replaces the inherited map; on failure
            // the previous map stays.
            setTypeQualifiedNameGuid(sinkLoader.load(unsortedFile, FILE_PREFIX_ID_UNIQUE_ATTR));
            LOG.info("UniqueAttributeBulkManager.loadCollections: Size: {}", getTypeQualifiedNameGuid().size());
        } catch (IOException e) {
            LOG.warn("loadCollections: failed for: {} - {}", unsortedFile, unsortedFile, e);
        }
    }

    private void sortFile() {
        // FileSortAndMerge.run takes a list, so the single file is wrapped; errors are only logged
        // and loading still follows.
        List<String> files = new ArrayList<>(Collections.singleton(typeQualifiedNameGuidFileName));
        try {
            LOG.info("UniqueAttributeBulkManager: Sort: {}: Starting...", typeQualifiedNameGuidFileName);
            FileSortAndMerge fileSortAndMerge = new FileSortAndMerge();
            fileSortAndMerge.run(files);
        } catch (IOException e) {
            LOG.error("Sorting: Error locating: {}-{}", temporaryFileToWriteWithoutExtension, files, e);
        } catch (ClassNotFoundException e) {
            LOG.error("Sorting: Error loading: {}-{}", temporaryFileToWriteWithoutExtension, files, e);
        } finally {
            LOG.info("UniqueAttributeBulkManager: Sort: {}: Done!", typeQualifiedNameGuidFileName);
        }
    }

    private void closeFile() {
        try {
            typeQualifiedNameGuidBufferedWriter.flush();
            typeQualifiedNameGuidBufferedWriter.close();
        } catch (IOException ex) {
            LOG.error("Error closing files: ", ex);
        }
    }

    @Override
    public void clearTypeQualifiedName() {
        // Only the in-memory map is cleared; the file and writer are left as they are.
        getTypeQualifiedNameGuid().clear();
    }

    private String getKeyValue(String key, String value) {
        return String.format("%s,\"%s\"%n", key, value);
    }

    private BufferedWriter getBufferedWriter(final String inputFile) {
        File f = new File(inputFile);
        try {
            // FileWriter without an append flag truncates any existing file; on failure null is
            // returned after logging.
            return new BufferedWriter(new FileWriter(f));
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("UniqueAttributeBulkManager: Error creating: {}", inputFile, e);
            return null;
        }
    }

}
