package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A {@link PropStore} holding its properties in a map; writes change the map at once (putting null
 * removes the name), so {@link #commitChanges(AdminRecord)} only reports whether there were any.
 */
public class MapPropertyStore extends LeafPropStore2 {

    public static final MapPropertyStore createInstance(String name, Map<String, String> map) {
        return new MapPropertyStore(name, map);
    }

    /**
     * A store over a copy of a map of any key and value types; keys and values are turned into
     * strings, entries with a null key or value are left out.
     */
    public static final MapPropertyStore fromUnknownMap(String name, Map<?, ?> map) {
        final Map<String, String> copy = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    copy.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        return new MapPropertyStore(name, copy);
    }

    private final String name;
    /** keys and values are read as strings; writes put strings */
    private final Map<Object, Object> map;
    private boolean changed = false;

    /**
     * The store works on the given map itself, not on a copy (a null map gives an empty one). Keys
     * and values of other types are read as strings.
     */
    @SuppressWarnings("unchecked")
    public MapPropertyStore(String name, Map<?, ?> map) {
        this.name = name;
        this.map = (map == null) ? new HashMap<>() : (Map<Object, Object>) map;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProperty(String key) {
        final Object value = map.get(key);
        return (value == null) ? null : value.toString();
    }

    @Override
    public void putProperty(String key, String value) {
        final Object old = (value == null) ? map.remove(key) : map.put(key, value);
        if (!Objects.equals(old, value)) changed = true;
    }

    @Override
    public Set<String> getPropertyNames() {
        return AbstractMapGetProperty.keysToStrings(map.keySet());
    }

    /** A copy of the current properties. */
    @Override
    public Map<String, String> getAllProperties() {
        final Map<String, String> ret = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : map.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) ret.put(e.getKey().toString(), e.getValue().toString());
        }
        return ret;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public int size() {
        return map.size();
    }

    /** Replaces all properties with those of the given map. */
    public void updateMap(Map<?, ?> newMap) {
        if (!map.equals(newMap)) changed = true;
        map.clear();
        if (newMap != null) map.putAll(newMap);
    }

    @Override
    public boolean clearLocalProperties() {
        if (map.isEmpty()) return false;
        map.clear();
        changed = true;
        return true;
    }

    /** Writes have already changed the map; this reports whether any did since the last commit. */
    @Override
    public int commitChanges(AdminRecord ar) {
        if (!changed) return COMMIT_NO_CHANGES;
        changed = false;
        return COMMIT_SUCCESS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapPropertyStore)) return false;
        return map.equals(((MapPropertyStore) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "PropStore: " + name + " " + map;
    }
}
