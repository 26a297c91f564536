/*
 * Holds an element's fields in one map that Jackson fills field by field through put and writes
 * back flat through get(). Getter auto-detection is off, so getType, getIdentity and size are not
 * serialized as extra properties. Reads tolerate a null map and return null, 0 or false.
 */
package org.apache.atlas.tools.models;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * An element of the export (an entity or a relation): its fields as names and values, read and
 * written as a plain JSON object.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class NameValuePairEntity {
    private static final String FIELD_TYPE     = "type";
    private static final String FIELD_IDENTITY = "identity";

    /**
     * Insertion-ordered by default, so fields are written back in the order they were read. set
     * may replace it with any map, and that map is then used as is.
     */
    private Map<String, Object> values;

    protected NameValuePairEntity() {
        this(new LinkedHashMap<>());
    }

    protected NameValuePairEntity(Map<String, Object> values) {
        this.values = values;
    }

    @JsonAnyGetter
    public Map<String, Object> get() {
        return values;
    }

    public Object get(String key) {
        return values == null ? null : values.get(key);
    }

    @JsonAnySetter
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void set(Map<String, Object> values) {
        this.values = values;
    }

    public int size() {
        return values == null ? 0 : values.size();
    }

    public boolean containsKey(String key) {
        return values != null && values.containsKey(key);
    }

    public String getType() {
        return (String) get(FIELD_TYPE);
    }

    /**
     * Any non-null identity value is turned into text, so 12 and "12" both give "12".
     */
    public String getIdentity() {
        Object identity = get(FIELD_IDENTITY);

        return identity == null ? null : identity.toString();
    }
}
