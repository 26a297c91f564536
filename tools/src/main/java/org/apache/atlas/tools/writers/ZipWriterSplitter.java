/*
 * Spreads entities over a series of zip files, each written by its own AtlasZipWriter, so that no
 * file holds more than the threshold number of entities. The constructor opens the first file
 * under mainFileName, and the caller must call startEntities for it; later files get numbered
 * names, receive every entry passed to writeEntry so far, and open their entities array
 * themselves. currentIndex counts the entities in the current file and drives both the rollover
 * and the counts written into each archive comment. After flushAndClose, moveFiles renames the
 * series to the final destination.
 */
package org.apache.atlas.tools.writers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.tools.converter.EntityRelationsWriter;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Common entries are written first to each file, followed by the entities.
A new file is started once the entities-per-file threshold is reached.
 */
public class ZipWriterSplitter implements EntityRelationsWriter {
    private static final Logger LOG = LoggerFactory.getLogger(ZipWriterSplitter.class);

    /**
     * Default threshold, read once from PropertiesUtils when the class loads.
     */
    private static final int ENTITIES_PER_FILE_THRESHOLD = PropertiesUtils.getEntitiesPerFileThreshold();
    private static final int FILE_INDEX_SIZE = 4;
    private static final String FILE_INDEX_LEFT_PAD = "0";
    private static final String FILE_SEPARATOR = ".";

    private final int threshold;
    private final String mainFileName;
    private final List<String> fileSeries;

    private String currentFileName;
    /**
     * Writer for the file being filled; a new one replaces it on each rollover.
     */
    AtlasZipWriter currentZipWriter;
    private int currentIndex;
    /**
     * Payloads by entry name, replayed into each new file; the first payload written for a name is
     * the one kept.
     */
    private Map<String, String> commonEntries;


    public ZipWriterSplitter(String mainFileName) {
        this(mainFileName, ENTITIES_PER_FILE_THRESHOLD);
    }

    public ZipWriterSplitter(String mainFileName, int threshold) {
        this.threshold = threshold;
        this.mainFileName = mainFileName;
        currentFileName = this.mainFileName;
        fileSeries = new ArrayList<>();
        commonEntries = new HashMap<>();
        setupNextFile();
    }

    @Override
    public void startEntities() throws IOException {
        resetEntryIndex();
        currentZipWriter.startEntities();
    }

    @Override
    public void writeEntity(String id, Object entity) throws IOException {
        // The check comes before the write, so with threshold 2 the third entity ends the current
        // file and becomes the first entity of the next.
        if ( hasReachedThreshold() ) {
            LOG.info("ZipWriterSplitter: File size threshold reached: {}", currentIndex);
            endEntities();
            // The count goes into the archive comment now, while the old writer is still open,
            // because ZipOutputStream writes its comment only when the archive is finished.
            setStreamSizeInternal(currentIndex);
            setupNextFile();
        }

        currentZipWriter.writeEntity(id, entity);
        incrementEntryIndex();
    }

    private void incrementEntryIndex() {
        currentIndex++;
    }

    private void setupNextFile() {
        try {
            closeAndFlushCurrentFile();
            // The name comes from the series size: 0 gives mainFileName, 1 the second file, and so
            // on.
            String nextFileName = getNextFileName(fileSeries.size());
            fileSeries.add(nextFileName);
            currentFileName = nextFileName;
            currentZipWriter = new AtlasZipWriter(getOutputStream(currentFileName));
            // Common entries are written before the entities array is opened, since each new zip
            // entry would otherwise close entities.json.
            addCommonEntriesToCurrentFile();
            startEntitiesForCurrentFile();
            LOG.info("ZipWriterSplitter: Current file: {}", currentFileName);
        } catch (IOException e) {
            LOG.error("Error closing: {}", currentFileName);
            throw new UncheckedIOException(e);
        }
    }

    private void startEntitiesForCurrentFile() throws IOException {
        // The first file is skipped because the caller starts its entities; later files start them
        // here, which also resets currentIndex to 0.
        if ( fileSeries.size() > 1 ) {
            this.startEntities();
        }
    }

    private void addCommonEntriesToCurrentFile() throws IOException {
        // HashMap iteration order, so the entries in a new file may appear in a different order
        // than they were first written.
        for (String key : commonEntries.keySet()) {
            writeEntry(key, commonEntries.get(key));
        }
    }

    private void closeAndFlushCurrentFile() throws IOException {
        if ( currentZipWriter != null) {
            currentZipWriter.flushAndClose();
            setStreamSizeInternal(currentIndex);
        }
    }

    private void resetEntryIndex() {
        currentIndex = 0;
    }

    private String getNextFileName(int index) {
        if ( index == 0 ) return mainFileName;
        // e.g. out.zip with index 1 gives out-1.zip, and index 2 gives out-2.zip.
        return StringUtils.replace(mainFileName, ".zip", "-" + index + ".zip");
    }

    @Override
    public void endEntities() throws IOException {
        currentZipWriter.endEntities();
    }

    @Override
    public void startRelations() throws IOException {
        return;
    }

    /**
     * Relations are not written by this class; only entities and entries reach the files.
     */
    @Override
    public void writeRelation(String id, Object relation) throws IOException {
        return;
    }

    @Override
    public void endRelations() throws IOException {
        return;
    }

    /**
     * Does nothing; files are closed through flushAndClose or on rollover.
     */
    @Override
    public void close() throws IOException {
        return;
    }

    /*
    This would write the entry to the current file and add it to the pool which would
    be added at the start of the next file.
     */
    @Override
    public void writeEntry(String name, String payload) throws IOException {
        currentZipWriter.writeEntry(name, payload);
        // Only the current file gets the entry now; later files get the stored copy from
        // setupNextFile.
        if ( commonEntries.containsKey(name) == false) {
            commonEntries.put(name, payload);
        }
    }

    @Override
    public void flush() {
        return;
    }

    @Override
    public void flushAndClose() throws IOException {
        closeAndFlushCurrentFile();
    }

    private void setStreamSizeInternal(long streamSize) {
        currentZipWriter.setStreamSize(streamSize);
    }

    @Override
    public void setStreamSize(long total) {
        // Sets the last file's comment with its own entity count and the overall total passed in.
        currentZipWriter.setStreamSizeAndTotal(currentIndex, total);
    }

    private static OutputStream getOutputStream(String fileToWrite) throws IOException {
        return FileUtils.openOutputStream(new File(fileToWrite));
    }

    private boolean hasReachedThreshold() {
        return currentIndex >= threshold;
    }

    /**
     * Returns the live list in creation order, so it grows if more files are started later.
     */
    public List<String> getGeneratedFiles() {
        return fileSeries;
    }

    /**
     * A single file is moved to fileToWrite unchanged; a series is numbered from 1, e.g. three
     * files for export.zip become export-0001-of-3.zip through export-0003-of-3.zip.
     */
    public void moveFiles(String fileToWrite) throws IOException {
        try {
            int fileSeriesSize = fileSeries.size();
            LOG.info("Conversion: Moving temporary file (s): Count: {}: Starting...", fileSeriesSize);
            if (fileSeriesSize == 1) {
                moveSingleFile(fileSeries.get(0), fileToWrite);
                return;
            }

            // Split at the last dot, so archive.tar.zip keeps archive.tar as the prefix and zip as
            // the extension.
            String fileToWriteWithoutExtension = StringUtils.substringBeforeLast(fileToWrite, FILE_SEPARATOR);
            String fileExtension = StringUtils.substringAfterLast(fileToWrite, FILE_SEPARATOR);

            for (int i = 0; i < fileSeriesSize; i++) {
               moveSingleFile(fileSeries.get(i), getNumberedFileName(fileToWriteWithoutExtension, fileExtension, i + 1, fileSeriesSize));
            }
        } finally {
            LOG.info("Conversion: Moving temporary file (s): Done!");
        }
    }

    private final String SPLIT_FILE_NAME_FORMAT = "%s-%s-of-%s.%s";
    private String getNumberedFileName(String prefix, String extension, int index, int fileSeriesSize) {
        // Index padded to four digits, e.g. 12 becomes 0012; larger indexes keep all their digits.
        String paddedIndex = StringUtils.leftPad(Integer.toString(index), FILE_INDEX_SIZE, FILE_INDEX_LEFT_PAD);
        return String.format(SPLIT_FILE_NAME_FORMAT, prefix, paddedIndex, fileSeriesSize, extension);
    }

    private void moveSingleFile(String src, String dest) throws IOException {
        LOG.info("Moving: {} to {}", src, dest);
        FileUtils.moveFile(new File(src), new File(dest));
    }
}
