/*
 * Reads an Atlas export zip and iterates over the entities in it. The constructor scans every
 * entry once. It parses the info JSON into info and the order JSON into orderedGuids, skips the
 * type definitions, and keeps the base name of each other entry in guids. hasNext and next then
 * walk orderedGuids if the order entry existed, or otherwise guids in zip entry order. Each call
 * to next reopens the zip and looks for "<guid>.json". The status and metadata getters read info
 * and fall back to FAIL, 0 or null when the info entry was absent. clear deletes the file and
 * drops all state.
 */
package org.apache.atlas.client.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.atlas.client.AtlasConstants;
import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.impexp.AtlasExportResult.OperationStatus;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the content of Atlas exported zip file
 *
 */
public class AtlasExportResult implements Serializable {
    private static final long   serialVersionUID         = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(AtlasExportResult.class);

    /**
     * Path of the zip; next reopens it on every call and clear deletes it.
     */
    private String  exportFile;
    private org.apache.atlas.model.impexp.AtlasExportResult info;
    /**
     * Stays null unless the zip holds the order entry; when set, it takes precedence over guids.
     */
    private List<String>    orderedGuids;
    private List<String>    guids = new ArrayList<>();
    /**
     * Null until reSet runs and again after clear; hasNext and next test it first.
     */
    private Iterator<String>    guidsIter;
    private ObjectMapper mapper = new ObjectMapper();

    public AtlasExportResult(String file) throws IOException {
        exportFile = file;
        init();
    }

    private void init() throws IOException {
        // Lets the JSON carry fields the model classes lack without failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        // try-with-resources closes the zip even if parsing an entry throws.
        try (ZipFile zipFile = new ZipFile(exportFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                if (AtlasConstants.ATLAS_EXPORT_INFO_FILE.equals(entry.getName())) {
                    try (final InputStream in = zipFile.getInputStream(entry)) {
                        try (final StringWriter writer = new StringWriter()) {
                            IOUtils.copy(in, writer, StandardCharsets.UTF_8);
                            // The whole entry is read into memory as UTF-8 text before parsing; if
                            // the name appears twice, the later entry wins.
                            info = mapper.readValue(writer.toString(), new TypeReference<org.apache.atlas.model.impexp.AtlasExportResult>(){});
                        }
                    }
                } else if (AtlasConstants.ATLAS_EXPORT_ORDER_FILE.equals(entry.getName())) {
                    try (final InputStream in = zipFile.getInputStream(entry)) {
                        try (final StringWriter writer = new StringWriter()) {
                            IOUtils.copy(in, writer, StandardCharsets.UTF_8);
                            orderedGuids = mapper.readValue(writer.toString(), new TypeReference<List<String>>(){});
                        }
                    }
                } else if (AtlasConstants.ATLAS_TYPESDEF_FILE.equals(entry.getName())) {
                    // type definitions are skipped
                } else {
                    // split takes a regex, hence the escaped dot; [0] keeps the text before the
                    // first dot, so "abc.json" becomes "abc".
                    guids.add(entry.getName().split("\\.")[0]);
                }
            }
        } catch (IOException e) {
            // The exception is logged and rethrown, so the constructor fails rather than returning
            // a half-filled object.
            LOG.error("AtlasExportResult initialization failed with exception: {}", e.getMessage(), e);
            throw e;
        }

        // Chooses the iteration source only now, after the scan shows whether the order entry
        // exists.
        reSet();
    }

    public boolean hasNext(){
        if(guidsIter != null) {
            return guidsIter.hasNext();
        }

        return false;
    }

    /**
     * Each call opens the zip and scans the entries in order, so a full pass costs one scan per
     * entity. I/O and parse errors are wrapped in RuntimeException. When the list is used up,
     * guidsIter.next() throws NoSuchElementException.
     */
    public org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo next(){
        if(guidsIter != null) {
            String guid = guidsIter.next();

            // For example, the id "abc" is looked up as entry "abc.json".
            String fileName = guid + ".json";
            try (ZipFile zipFile = new ZipFile(exportFile)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while(entries.hasMoreElements()){
                    ZipEntry entry = entries.nextElement();

                    if(fileName.equals(entry.getName())) {

                        try (final InputStream in = zipFile.getInputStream(entry)) {
                            try (final StringWriter writer = new StringWriter()) {
                                IOUtils.copy(in, writer, StandardCharsets.UTF_8);
                                org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo info = mapper.readValue(writer.toString(), new TypeReference<org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo>() {});
                                return info;
                            }
                        }
                    }
                }

            } catch(IOException e){
                throw new RuntimeException("Failed to get entity from Atlas export file " + fileName, e);
            }

            // Reached when the id has no matching ".json" entry in the zip.
            throw new NoSuchElementException("Failed to get entity from Atlas export file " + fileName);
        }

        throw new NoSuchElementException("Iterator to get the guids of exported entities is null");
    }

    /**
     * Restarts iteration from the first id. It must not be called after clear, because clear sets
     * guids to null.
     */
    public void reSet(){
        if(orderedGuids != null) {
            guidsIter = orderedGuids.iterator();
        } else {
            guidsIter = guids.iterator();
        }
    }

    public OperationStatus getStatus() {
        // A zip without the info entry reports FAIL, so isSuccess returns false for it.
        return info != null ? info.getOperationStatus() : OperationStatus.FAIL;
    }

    public boolean isSuccess() {
        return OperationStatus.SUCCESS == getStatus();
    }

    public Long getChangeMarker() {
        // Returns 0 instead of null when the info entry is missing.
        return info != null ? info.getChangeMarker() : 0L;
    }

    public String getSourceClusterName() {
        return info != null ? info.getSourceClusterName() : null;
    }

    /**
     * After this, hasNext returns false, next throws NoSuchElementException, and the getters
     * return their fallback values.
     */
    public void clear(){
        File f = new File(exportFile);
        if(f.exists()) {
            f.delete();
        }

        exportFile = null;
        info = null;
        if (orderedGuids != null) {
            orderedGuids.clear();
            orderedGuids = null;
        }
        guids.clear();
        guids = null;
        guidsIter = null;
    }

    /**
     * This and the getters below pass straight through to info and return null when it was not
     * loaded.
     */
    public AtlasExportRequest getRequest() {
        return info != null ? info.getRequest() : null;
    }

    public String getUserName() {
        return info != null ? info.getUserName() : null;
    }

    public String getClientIpAddress() {
        return info != null ? info.getClientIpAddress() : null;
    }

    public String getHostName() {
        return info != null ? info.getHostName() : null;
    }

    public Long getTimeStamp() {
        return info != null ? info.getTimeStamp() : null;
    }

    public Map<String, Integer> getMetrics() {
        return info != null ? info.getMetrics() : null;
    }
}
