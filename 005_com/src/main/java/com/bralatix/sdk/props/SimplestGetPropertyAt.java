package com.bralatix.sdk.props;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A {@link GetPropertyAt} over a fixed list of elements.
 */
public final class SimplestGetPropertyAt implements GetPropertyAt {

    public static final SimplestGetPropertyAt getInstance(List<?> list) {
        return new SimplestGetPropertyAt(list);
    }

    public static final SimplestGetPropertyAt getInstance(Object[] array) {
        return new SimplestGetPropertyAt(Arrays.asList(array));
    }

    private final List<?> list;

    private SimplestGetPropertyAt(List<?> list) {
        this.list = Objects.requireNonNull(list, "list");
    }

    /** The element at index, or null when the index is outside the list. */
    @Override
    public final Object getPropertyAt(int index) {
        if (index < 0 || index >= list.size()) return null;
        return list.get(index);
    }

    public final int size() {
        return list.size();
    }

    /** A view reading element i under the name "i", which also lists the names "0" to size-1. */
    @Override
    public final GetProperty asGetProperty() {
        final GetProperty byIndex = PropertyAdapters.fromGetPropertyAt(this);
        return new GetProperty2() {
            @Override
            public String getProperty(String name) {
                return byIndex.getProperty(name);
            }
            @Override
            public Set<String> getPropertyNames() {
                Set<String> names = new LinkedHashSet<>();
                for (int i = 0; i < list.size(); i++) names.add(String.valueOf(i));
                return names;
            }
            @Override
            public String toString() {
                return "GetProperty: " + list;
            }
        };
    }

    @Override
    public String toString() {
        return "GetPropertyAt: " + list;
    }
}
