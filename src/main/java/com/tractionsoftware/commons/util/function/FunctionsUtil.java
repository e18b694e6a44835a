package com.tractionsoftware.commons.util.function;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers that build functions and filters.
 */
public final class FunctionsUtil {

    private FunctionsUtil() {
    }

    /** A function that gives the same value whatever it is applied to. */
    public static final <F, T> Function<F, T> staticValueFunction(final T value) {
        return f -> value;
    }

    /**
     * The only filter when the list holds one, else a filter that accepts a value when all of
     * them do.
     */
    public static final <T> Predicate<T> getFirstOrMultiFilter(List<? extends Predicate<? super T>> filters) {
        if (filters.size() == 1) {
            final Predicate<? super T> first = filters.get(0);
            return first::test;
        }
        return PredicatesUtil.and(filters);
    }
}
