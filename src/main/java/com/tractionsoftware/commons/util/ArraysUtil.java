package com.tractionsoftware.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Null-tolerant helpers for arrays: a null array is treated as an empty one.
 */
public final class ArraysUtil {

    private ArraysUtil() {
    }

    @SafeVarargs
    public static final <T> Iterator<T> iterator(T... array) {
        return asList(array).iterator();
    }

    /**
     * An iterator over the collection; a null collection gives an empty iterator.
     */
    public static final <T> Iterator<T> iterator(Collection<? extends T> collection) {
        return (collection == null) ? Collections.<T>emptyIterator() : Collections.<T>unmodifiableCollection(collection).iterator();
    }

    @SafeVarargs
    public static final <T> List<T> asList(T... array) {
        return (array == null) ? Collections.<T>emptyList() : Arrays.asList(array);
    }

    /**
     * A list of the collection's elements, in iteration order; a null collection gives an empty
     * list.
     */
    public static final <T> List<T> asList(Collection<? extends T> collection) {
        return (collection == null) ? Collections.<T>emptyList() : new ArrayList<T>(collection);
    }

    /**
     * A new modifiable set of the array's elements, in array order.
     */
    @SafeVarargs
    public static final <T> Set<T> set(T... array) {
        return new LinkedHashSet<T>(asList(array));
    }
}
