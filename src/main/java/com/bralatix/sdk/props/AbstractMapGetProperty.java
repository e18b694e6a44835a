package com.bralatix.sdk.props;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base for a read-only {@link GetProperty} over a map that a subclass supplies on each call (so a
 * swapped map is seen at once). Keys and values are read as strings.
 */
public abstract class AbstractMapGetProperty implements GetProperty {

    /** The keys as strings, in iteration order; a null key stays null (the value of a namespace itself). */
    public static final Set<String> keysToStrings(Collection<?> keys) {
        final Set<String> ret = new LinkedHashSet<>();
        for (Object key : keys) {
            ret.add((key == null) ? null : key.toString());
        }
        return Collections.unmodifiableSet(ret);
    }

    /** The map to read. */
    protected abstract Map<?, ?> map();

    @Override
    public String getProperty(String name) {
        final Object value = map().get(name);
        return (value == null) ? null : value.toString();
    }

    @Override
    public Set<String> getPropertyNames() {
        return keysToStrings(map().keySet());
    }

    @Override
    public Map<String, String> getAllProperties() {
        final Map<String, String> ret = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map().entrySet()) {
            if (e.getKey() != null && e.getValue() != null) ret.put(e.getKey().toString(), e.getValue().toString());
        }
        return ret;
    }

    @Override
    public boolean isEmpty() {
        return map().isEmpty();
    }

    @Override
    public int size() {
        return map().size();
    }
}
