/*
 * Loads text and streams for the converter tools: classpath resources, plain files, generic
 * streams and the comment of a zip archive. Classpath lookups go through getResourceAsStream,
 * which falls back from a class-relative path to the context class loader, while file and stream
 * contents are decoded as UTF-8 into a string. None of these methods throws a checked exception,
 * so failures show up as null, an empty or partial string, or the default comment.
 */
package org.apache.atlas.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.ZipFile;

import org.apache.atlas.tools.NavigatorBridge;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceUtils.class);

    private static final String JSON_FILE_ENCODING = "UTF-8";

    /**
     * Returns null, after logging, when neither lookup finds the name; the name is given without a
     * leading slash, since one is added for the class-relative lookup.
     */
    public static InputStream getStringFromResources(String fileName) {
        InputStream resourceAsStream = getResourceAsStream(fileName);
        if (resourceAsStream == null) {
            LOG.error(String.format("Error fetching file: %s from resources.", fileName));
            return null;
        }

        return resourceAsStream;
    }

    private static InputStream getResourceAsStream(String fileName) {
        String fileWithPath = "/" + fileName;
        // The class-relative lookup is tried first; the context class loader, whose paths take
        // no leading slash, is only a fallback when that returns null.
        InputStream is = NavigatorBridge.class.getResourceAsStream(fileWithPath);

        if (is == null) {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        }

        return is;
    }

    /**
     * On an IOException the error is logged and whatever was copied before the failure is
     * returned, so a missing file yields an empty string.
     */
    public static String getStringFromFile(String fileName) {
        StringWriter writer = new StringWriter();
        try (FileInputStream stream = new FileInputStream(new File(fileName))) {
            IOUtils.copy(stream, writer, JSON_FILE_ENCODING);
        } catch (IOException e) {
            LOG.error(String.format("Error loading converter spec: %s", fileName), e);
        }

        return writer.toString();
    }

    /**
     * The stream is not closed here, and a read error returns only the text copied so far.
     */
    public static String getStringFromStream(InputStream stream) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(stream, writer, JSON_FILE_ENCODING);
        } catch (IOException e) {
            LOG.error("Error fetching string from stream.", e);
        }

        return writer.toString();
    }

    /**
     * Uses only the context class loader, so the path is relative to the classpath root; e.g.
     * subDir "data" and "a.json" look up "data/a.json", and null comes back when it is absent.
     */
    public static InputStream getInputStream(String subDir, String filename) {
        String filePath = String.format("%s/%s", subDir, filename);
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
    }

    /**
     * Reads the archive comment, such as the entity counts AtlasZipWriter stores there; an absent
     * or empty comment and an unreadable file both give "{}", so callers get an empty JSON object
     * instead of null.
     */
    public static String getZipFileComment(String fileToConvert) {
        String DEFAULT_COMMENT = "{}";
        try (ZipFile zipFile = new ZipFile(new File(fileToConvert))) {
            String ret =  zipFile.getComment();
            return StringUtils.isEmpty(ret) ? DEFAULT_COMMENT : ret;
        } catch (IOException exception) {
            LOG.error("Error accessing: {}", fileToConvert, exception);
        }

        return DEFAULT_COMMENT;
    }
}
