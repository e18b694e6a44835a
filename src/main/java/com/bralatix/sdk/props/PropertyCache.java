package com.bralatix.sdk.props;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the values {@link PropertyLoader}s made from raw property values, per property name and
 * loader, so a value is converted once. A cache that validates on read looks up the raw value on
 * each read and converts again when it changed; otherwise entries stay until they are invalidated.
 */
public final class PropertyCache {

    public static final PropertyCache createInstance() {
        return new PropertyCache(false);
    }

    public static final PropertyCache createInstanceValidatingOnRead() {
        return new PropertyCache(true);
    }

    /** A loaded value with the raw value it came from. */
    private static final class Entry {
        final String rawValue;
        final Object value;

        Entry(String rawValue, Object value) {
            this.rawValue = rawValue;
            this.value = value;
        }
    }

    private final boolean validateOnRead;
    private final Map<String, Map<PropertyLoader<?>, Entry>> entries = new ConcurrentHashMap<>();

    private PropertyCache(boolean validateOnRead) {
        this.validateOnRead = validateOnRead;
    }

    /**
     * The value the loader makes from the property name of props, from the cache when it holds one
     * (and, when validating, its raw value is still the current one).
     */
    public final <T> T get(GetProperty props, String name, PropertyLoader<? extends T> loader) {
        if (name == null) {
            // nothing to key the entry by
            return loader.apply(name, props.getProperty(name));
        }
        final Map<PropertyLoader<?>, Entry> byLoader = entries.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        final Entry cached = byLoader.get(loader);
        if (cached != null && !validateOnRead) {
            return loader.cast(cached.value);
        }
        final String rawValue = props.getProperty(name);
        if (cached != null && Objects.equals(cached.rawValue, rawValue)) {
            return loader.cast(cached.value);
        }
        final T value = loader.apply(name, rawValue);
        byLoader.put(loader, new Entry(rawValue, value));
        return value;
    }

    public final void invalidate(String name) {
        entries.remove(name);
    }

    public final void invalidate(Collection<String> names) {
        if (names == null) return;
        for (String name : names) {
            invalidate(name);
        }
    }

    public final void invalidateAll() {
        entries.clear();
    }

    @Override
    public String toString() {
        return "PropertyCache" + (validateOnRead ? " (validating)" : "") + " " + entries.keySet();
    }
}
