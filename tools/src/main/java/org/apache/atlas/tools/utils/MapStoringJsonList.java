/*
 * Stores each list as one bracketed, space-separated string under its key in the shared map, and
 * parses that form back into a list on get. This replaces the parent's per-element layout with a
 * single entry per key.
 */
package org.apache.atlas.tools.utils;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.atlas.type.AtlasType;
import org.apache.commons.lang.StringUtils;

public class MapStoringJsonList extends MapStoringList {
    public MapStoringJsonList(ConcurrentMap<String, String> map) {
        super(map);
    }

    /**
     * Stored as the bulk loader stores lists, space-separated in brackets, which get reads back.
     */
    public void addList(String key, List<String> elementsToBeAdded) {
        // A later addList for the same key replaces the earlier list instead of appending, and
        // entryCount is not touched.
        map.put(key, "[" + StringUtils.join(elementsToBeAdded, " ") + "]");
    }

    @Override
    public List<String> get(String key) {
        if (StringUtils.isEmpty(key) || !map.containsKey(key)) {
            return null;
        }

        String jsonStr = map.get(key);
        // Turns the stored form into a JSON array of strings, e.g. "[a b]" becomes ["a","b"]; runs
        // of spaces collapse to one separator, so elements must not contain spaces or brackets.
        jsonStr = jsonStr.replaceAll(" +", "\",\"").
                replace("[", "[\"").
                replace("]", "\"]");
        // An empty list is stored as "[]", which becomes [""] here and is reported as null.
        if(jsonStr.equals("[\"\"]"))
            return null;

        return AtlasType.fromJson(jsonStr, List.class);
    }

    /**
     * Counts every map entry, unlike the parent, which counts addList calls.
     */
    public int size() {
        return map.size();
    }
}
