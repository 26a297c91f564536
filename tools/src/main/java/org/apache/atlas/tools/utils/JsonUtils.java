/*
 * Jackson and Atlas JSON helpers for converting maps and objects, loading typed objects from
 * classpath resources or files, and zero-padding strings. Failures are logged or swallowed and
 * reported as null rather than thrown.
 */
package org.apache.atlas.tools.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.utils.AtlasJson;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * INDENT_OUTPUT makes every string produced by to() pretty-printed.
     */
    private final static ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Uses Jackson's convertValue to map a generic map tree onto the target class; an
     * unconvertible input is logged and returns null.
     */
    public static <T> T fromLinkedHashMap(Object linkedHashMap, Class<?> type) {
        try {
            return (T) mapper.convertValue(linkedHashMap, type);
        } catch (IllegalArgumentException ex) {
            LOG.error(String.format("Converting: {}", AtlasType.toJson(linkedHashMap)));
            return null;
        }
    }

    /**
     * Maps and entries pass through untouched. Any other value becomes a one-entry map holding its
     * string form, e.g. ("id", 5) gives {"id":"5"}, and a null value gives the text "null".
     */
    public static Object createObject(String key, Object value) {
        if (value instanceof LinkedHashMap) {
            return value;
        }

        if (value instanceof Map.Entry) {
            return value;
        }

        try {
            // Key and value are written as JSON strings, so quotes and backslashes are escaped
            String json = String.format("{%s: %s}", mapper.writeValueAsString(key), mapper.writeValueAsString(String.valueOf(value)));
            return mapper.readValue(json, new TypeReference<Map<String, Object>>(){});
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Serializes the wrapped content, not the container itself.
     */
    public static String to(MultiNodeContainer o) {
        return to(o.get());
    }

    public static String to(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            LOG.error("Error converting object to string.", e);
            return null;
        }
    }

    /**
     * The caller passes a bare name; the JSON extension is appended here.
     */
    public static <T> T fromResourceFile(String fileName, Class<T> clazz) {
        return fromResourceFileWithExt(fileName + Constants.EXT_JSON, clazz);
    }

    public static <T> T fromResourceFileWithExt(String fileName, Class<T> clazz) {
        String fileWithExt = fileName;
        try {
            InputStream inputStream = ResourceUtils.getStringFromResources(fileWithExt);
            return AtlasJson.fromJson(inputStream, clazz);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads from the file system path, not the classpath; a missing file returns null before any
     * read.
     */
    public static <T> T fromLib(String fileName, Class<T> clazz) {
        if (!FileUtils.getFile(fileName).exists()) {
            return null;
        }

        String json = ResourceUtils.getStringFromFile(fileName);
        return AtlasJson.fromJson(json, clazz);
    }

    public static String getPaddedString(String s) {
        // Pads on the left with zeros to Constants.PADDING_SIZE; for a size of 5, "42" becomes
        // "00042", and strings already that long are unchanged.
        return StringUtils.leftPad(s, Constants.PADDING_SIZE, "0");
    }

    /**
     * Elements are cast to String; null or empty ones are dropped, so the result can be shorter
     * than the input.
     */
    public static List getPaddedList(List list) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i<list.size(); i++)
        {
            String s = (String) list.get(i);
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            ret.add(getPaddedString(s));
        }
        return ret;
    }
}
