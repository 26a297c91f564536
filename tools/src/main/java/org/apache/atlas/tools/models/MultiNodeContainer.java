package org.apache.atlas.tools.models;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * Any JSON object as an ordered map of names to values (nested objects are maps); setValue takes
 * a dotted path, such as "attributes.name", and creates the maps on the way.
 */
public class MultiNodeContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> get() {
        return values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    @JsonAnySetter
    public void set(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void setValue(String path, Object value) {
        String[]            names = path.split("\\.");
        Map<String, Object> map   = values;

        for (int i = 0; i < names.length - 1; i++) {
            Object next = map.get(names[i]);

            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(names[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(names[names.length - 1], value);
    }
}
