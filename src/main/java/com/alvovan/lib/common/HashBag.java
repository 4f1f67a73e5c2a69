/*
 * Counts how often each key was added by storing its tally as the map value, so a key never added
 * reads as zero and its first add stores one.
 */
package com.alvovan.lib.common;

import java.util.HashMap;
import java.util.Iterator;

public class HashBag<K> extends HashMap<K, Integer> {
    public int getCount(K key) {
        if(get(key) == null) {
            return 0;
        } else {
            return get(key);
        }
    }

    public void add(K key) {
        if(get(key) == null) {
            put(key, 1);
        } else {
            put(key, get(key) + 1);
        }
    }

    /**
     * Yields each distinct key once, whatever its count.
     */
    public Iterator<K> iterator() {
        return this.keySet().iterator();
    }
}
