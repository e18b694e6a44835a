package com.tractionsoftware.commons.util.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Helpers that build and combine predicates. Null components are skipped when combining.
 */
public final class PredicatesUtil {

    private PredicatesUtil() {
    }

    public static final <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }

    /** Accepts exactly the given values. */
    public static final <T> Predicate<T> onlyThese(Collection<? extends T> values) {
        final Set<T> set = new HashSet<T>(values);
        return set::contains;
    }

    /** Accepts every value but the given ones. */
    public static final <T> Predicate<T> onlyOtherThanThese(Collection<? extends T> values) {
        final Set<T> set = new HashSet<T>(values);
        return t -> !set.contains(t);
    }

    public static final <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
        final List<Predicate<? super T>> list = new ArrayList<Predicate<? super T>>(2);
        list.add(a);
        list.add(b);
        return and(list);
    }

    /**
     * Accepts a value when every non-null component does.
     */
    public static final <T> Predicate<T> and(Collection<? extends Predicate<? super T>> components) {
        final List<Predicate<? super T>> list = nonNull(components);
        if (list.size() == 1) {
            return narrow(list.get(0));
        }
        return t -> {
            for (Predicate<? super T> p : list) {
                if (!p.test(t)) {
                    return false;
                }
            }
            return true;
        };
    }

    public static final <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
        final List<Predicate<? super T>> list = new ArrayList<Predicate<? super T>>(2);
        list.add(a);
        list.add(b);
        return or(list);
    }

    /**
     * Accepts a value when any non-null component does.
     */
    public static final <T> Predicate<T> or(Collection<? extends Predicate<? super T>> components) {
        final List<Predicate<? super T>> list = nonNull(components);
        if (list.size() == 1) {
            return narrow(list.get(0));
        }
        return t -> {
            for (Predicate<? super T> p : list) {
                if (p.test(t)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static final <T> List<Predicate<? super T>> nonNull(Collection<? extends Predicate<? super T>> components) {
        final List<Predicate<? super T>> ret = new ArrayList<Predicate<? super T>>(components.size());
        for (Predicate<? super T> p : components) {
            if (p != null) {
                ret.add(p);
            }
        }
        return ret;
    }

    private static final <T> Predicate<T> narrow(Predicate<? super T> p) {
        return p::test;
    }
}
