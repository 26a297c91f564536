/*
 * Emulates lists of strings on a flat string-to-string concurrent map that callers may share. A
 * list key holds the element count as text, and each element sits under "key#index". addList
 * appends under a lock on the map, and get rebuilds the list from index 0 up to the stored count.
 */
package org.apache.atlas.tools.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapStoringList {
    private static final Logger LOG = LoggerFactory.getLogger(MapStoringList.class);
    /**
     * Element key pattern, e.g. list "k" stores element 2 under "k#2".
     */
    private static final String LIST_ELEMENT_KEY_FORMAT = "%s#%s";

    protected final ConcurrentMap<String, String> map;
    /**
     * Counts addList calls, including repeated calls for the same key, not distinct keys or
     * elements.
     */
    private AtomicInteger entryCount = new AtomicInteger();

    public MapStoringList(ConcurrentMap<String, String> map) {
        this.map = map;
    }

    public void addList(String key, List<String> elementsToBeAdded) {
        entryCount.incrementAndGet();
        storeElements(map, key, elementsToBeAdded);
    }

    public boolean containsKey(String key) {
        if(StringUtils.isEmpty(key)) {
            return false;
        }

        return map.containsKey(key);
    }

    private void storeElements(ConcurrentMap<String, String> map, String key, List<String> elementsToBeAdded) {
        // Ensures a count exists before the locked read, so a new key starts appending at index 0.
        map.putIfAbsent(key, "0");

        // Locks on the map itself, which every caller shares.
        synchronized (map) {
            int startIndex = Integer.valueOf(map.get(key));
            // Appending extends an existing list, e.g. adding [x,y] then [z] to "a" leaves "a"="3"
            // with a#0=x, a#1=y and a#2=z.
            map.put(key, Integer.toString(startIndex + elementsToBeAdded.size()));

            int index = startIndex;
            for (int i = 0; i < elementsToBeAdded.size(); i++, index++) {
                String currentKey = String.format(LIST_ELEMENT_KEY_FORMAT, key, index);
                map.put(currentKey, elementsToBeAdded.get(i));
            }
        }
    }

    public List<String> get(String key) {
        if (StringUtils.isEmpty(key) || !map.containsKey(key)) {
            return null;
        }

        List<String> ret = new ArrayList<>();
        // The stored count bounds the loop, so only indexes 0 through count-1 are read.
        int size = Integer.valueOf(map.get(key));
        for(int i = 0; i < size; i++) {
            String currentKey = String.format(LIST_ELEMENT_KEY_FORMAT, key, i);
            ret.add(map.get(currentKey));
        }

        return ret;
    }

    public int size() {
        return entryCount.get();
    }

    /**
     * Empties the whole shared map, including entries written by other users of it.
     */
    public void clear() {
        map.clear();
    }
}
