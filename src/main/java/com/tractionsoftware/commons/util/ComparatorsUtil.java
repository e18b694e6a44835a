package com.tractionsoftware.commons.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Helpers that build comparators.
 */
public final class ComparatorsUtil {

    private ComparatorsUtil() {
    }

    /** Case-insensitive string order with null before any string. */
    public static final Comparator<String> STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST =
            Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /**
     * A comparator that consults the given ones in order, each only when all earlier ones found
     * the two objects equal.
     */
    public static final <T> Comparator<T> createCompositeComparator(List<? extends Comparator<? super T>> components) {
        final List<Comparator<? super T>> copy = new ArrayList<Comparator<? super T>>(components);
        return (a, b) -> {
            for (Comparator<? super T> c : copy) {
                final int ret = c.compare(a, b);
                if (ret != 0) {
                    return ret;
                }
            }
            return 0;
        };
    }

    /**
     * Compares objects by the strings that the given functions take from them, in order,
     * ignoring case; null strings come first.
     */
    public static final <T> Comparator<T> createCompositeCaseInsensitiveStringComparator(
            List<? extends Function<? super T, String>> keyExtractors) {
        final List<Comparator<? super T>> components = new ArrayList<Comparator<? super T>>(keyExtractors.size());
        for (Function<? super T, String> f : keyExtractors) {
            components.add(Comparator.comparing(f, STRING_CASE_INSENSITIVE_ORDER_WITH_NULLS_FIRST));
        }
        return createCompositeComparator(components);
    }

    /**
     * Orders objects by the score the scorer gives them, highest score first.
     */
    public static final <T> Comparator<T> scoringComparator(ToIntFunction<? super T> scorer) {
        return (a, b) -> Integer.compare(scorer.applyAsInt(b), scorer.applyAsInt(a));
    }
}
