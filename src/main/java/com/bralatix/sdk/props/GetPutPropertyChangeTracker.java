package com.bralatix.sdk.props;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Records writes over existing properties without changing them: reads see the recorded changes
 * first, then the existing values. A change to null stands for removing the property.
 * {@link #getLocals()} gives the changes alone (removals as null values), to be applied elsewhere.
 */
public final class GetPutPropertyChangeTracker implements GetPutProperty {

    private final GetProperty existing;
    /** name to new value; a null value marks a removal */
    private final Map<String, String> changes = new LinkedHashMap<>();

    public GetPutPropertyChangeTracker(GetProperty existing) {
        this.existing = Objects.requireNonNull(existing, "existing properties");
    }

    @Override
    public String getName() {
        return existing.getName();
    }

    @Override
    public synchronized String getProperty(String name) {
        if (changes.containsKey(name)) return changes.get(name);
        return existing.getProperty(name);
    }

    /** Records the change; a value equal to the existing one undoes any change recorded for it. */
    @Override
    public void putProperty(String name, String value) {
        applyPropertyChange(name, value, (current, newValue) -> !Objects.equals(current, newValue));
    }

    /**
     * Records the change when valueChanged says the value differs from the existing (unchanged)
     * one, otherwise drops any change recorded for the name.
     *
     * @param valueChanged given the existing value and the new one
     */
    public synchronized void applyPropertyChange(String name, String value, BiPredicate<String, String> valueChanged) {
        if (valueChanged.test(existing.getProperty(name), value)) {
            changes.put(name, value);
        } else {
            changes.remove(name);
        }
    }

    public synchronized boolean hasChanges() {
        return !changes.isEmpty();
    }

    /** Forgets all recorded changes. */
    public synchronized void clear() {
        changes.clear();
    }

    /** The existing names with those added by the changes and without those removed. */
    @Override
    public synchronized Set<String> getPropertyNames() {
        final Set<String> names = new LinkedHashSet<>(existing.getPropertyNames());
        for (Map.Entry<String, String> e : changes.entrySet()) {
            if (e.getValue() == null) names.remove(e.getKey());
            else names.add(e.getKey());
        }
        return names;
    }

    @Override
    public GetProperty getDefaults() {
        return existing.getDefaults();
    }

    /** The recorded changes (a snapshot), removals included as null values. */
    @Override
    public synchronized GetPutProperty getLocals() {
        final Map<String, String> snapshot = new LinkedHashMap<>(changes);
        return new GetPutProperty() {
            @Override
            public String getProperty(String name) {
                return snapshot.get(name);
            }
            @Override
            public void putProperty(String name, String value) {
                GetPutPropertyChangeTracker.this.putProperty(name, value);
                snapshot.put(name, value);
            }
            @Override
            public Set<String> getPropertyNames() {
                return new LinkedHashSet<>(snapshot.keySet());
            }
            @Override
            public Map<String, String> getAllProperties() {
                return new LinkedHashMap<>(snapshot);
            }
            @Override
            public void copyTo(Map<String, String> to, Collection<?> exceptions) {
                for (Map.Entry<String, String> e : snapshot.entrySet()) {
                    if (!exceptions.contains(e.getKey())) to.put(e.getKey(), e.getValue());
                }
            }
            @Override
            public boolean isEmpty() {
                return snapshot.isEmpty();
            }
            @Override
            public int size() {
                return snapshot.size();
            }
            @Override
            public String toString() {
                return "changes " + snapshot;
            }
        };
    }

    @Override
    public synchronized String toString() {
        return "changes " + changes + " over {" + existing + "}";
    }
}
