package com.bralatix.sdk.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

/** Factories for unmodifiable SequencedSets. */
public class SequencedSetUtil {

    public static final <T> SequencedSet<T> emptySequencedSet() {
        return Collections.unmodifiableSequencedSet(new LinkedHashSet<>());
    }

    public static final <T> SequencedSet<T> singletonSequencedSet(final T value) {
        final LinkedHashSet<T> set = new LinkedHashSet<>(1);
        set.add(value);
        return Collections.unmodifiableSequencedSet(set);
    }

    /** A set of the value, or an empty set for null. */
    public static final <T> SequencedSet<T> singletonOrEmptySequencedSet(final T value) {
        return value == null ? emptySequencedSet() : singletonSequencedSet(value);
    }

    /** A set of the first non-null element of the values, or an empty set if there is none (or no values, null). */
    public static final <T> SequencedSet<T> firstNonNullElementSingletonOrEmptySequencedSet(final Iterable<? extends T> values) {
        if (values != null) {
            for (final T value : values) {
                if (value != null) return singletonSequencedSet(value);
            }
        }
        return emptySequencedSet();
    }
}
