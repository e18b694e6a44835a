/*
 * A many-to-many registry that keeps a key-to-values multimap and a value-to-keys multimap in
 * step, so lookups work both ways. Every method synchronizes on the instance.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;

public class Registry<K, V> {

    private final ListMultimap<K, V> kv = ArrayListMultimap.create();
    private final ListMultimap<V, K> vk = ArrayListMultimap.create();

    /**
     * Replaces rather than merges: all old values of the key leave both maps before the new ones
     * are added.
     */
    public synchronized void set(final K key, final List<V> values) {
        remove(key);
        add(key, values);
    }

    public synchronized List<V> getValues(final K key) {
        // The returned list is a copy taken under the lock, not a live view of the multimap.
        return new ArrayList<>(kv.get(key));
    }

    public synchronized List<K> getKeys(final V value) {
        return new ArrayList<>(vk.get(value));
    }

    public synchronized List<V> remove(final K key) {
        final List<V> list = kv.removeAll(key);
        list.stream().forEach((value) -> {
            vk.remove(value, key);
        });
        return list;
    }

    public synchronized void add(final K key, final List<V> values) {
        values.stream().forEach((value) -> {
            // Both checks skip pairs that are already present, so adding [a, a] or re-adding a
            // value stores each key-value pair once.
            if (!vk.containsEntry(value, key)) {
                vk.put(value, key);
            }
            if (!kv.containsEntry(key, value)) {
                kv.put(key, value);
            }
        });
    }

    public synchronized void clear() {
        kv.clear();
        vk.clear();
    }

}
