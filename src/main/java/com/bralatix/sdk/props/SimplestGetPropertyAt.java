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

    @Override
    public final Set<Integer> getPropertyNumbers() {
        final Set<Integer> numbers = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) numbers.add(i);
        return numbers;
    }

    @Override
    public final int size() {
        return list.size();
    }

    @Override
    public String toString() {
        return "GetPropertyAt: " + list;
    }
}
