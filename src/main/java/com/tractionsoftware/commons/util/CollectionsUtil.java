package com.tractionsoftware.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Null-tolerant helpers for collections, maps, iterators and iterables.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    /**
     * Turns an iterator of keys into an iterator of the values that a mapping gives for them.
     */
    public interface MapIteratorAdapter<K, V> extends Function<Iterator<? extends K>, Iterator<V>> {
    }

    public static final <K, V> MapIteratorAdapter<K, V> function2mapIteratorAdapater(final Function<? super K, ? extends V> mapping) {
        return keys -> convertingIterator(keys, mapping);
    }

    /**
     * A function from an index of the list to the element at that index.
     */
    public static final <T> Function<Integer, T> getListIndex2ListValueFunction(final List<T> list) {
        Objects.requireNonNull(list);
        return index -> list.get(index.intValue());
    }

    // tests

    public static final boolean isNullOrEmpty(Collection<?> c) {
        return (c == null) || c.isEmpty();
    }

    public static final boolean isNullOrEmpty(Map<?, ?> m) {
        return (m == null) || m.isEmpty();
    }

    public static final boolean isNullOrEmpty(Object[] a) {
        return (a == null) || (a.length == 0);
    }

    public static final int size(Collection<?> c) {
        return (c == null) ? 0 : c.size();
    }

    public static final int size(Map<?, ?> m) {
        return (m == null) ? 0 : m.size();
    }

    public static final boolean contains(Collection<?> c, Object o) {
        return (c != null) && c.contains(o);
    }

    public static final <T> T firstOrDefault(Iterable<? extends T> iterable, T defaultValue) {
        if (iterable != null) {
            final Iterator<? extends T> iter = iterable.iterator();
            if (iter.hasNext()) {
                return iter.next();
            }
        }
        return defaultValue;
    }

    public static final String safeToString(Iterable<?> iterable) {
        if (iterable == null) {
            return "null";
        }
        final StringBuilder ret = new StringBuilder("[");
        boolean first = true;
        for (Object o : iterable) {
            if (!first) {
                ret.append(", ");
            }
            first = false;
            ret.append(ObjectsUtil.safeToString(o));
        }
        return ret.append(']').toString();
    }

    public static final String safeToString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        final StringBuilder ret = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (!first) {
                ret.append(", ");
            }
            first = false;
            ret.append(ObjectsUtil.safeToString(e.getKey())).append('=').append(ObjectsUtil.safeToString(e.getValue()));
        }
        return ret.append('}').toString();
    }

    // copies

    public static final <T> Collection<T> emptyInsteadOfNull(Collection<T> c) {
        return (c == null) ? Collections.emptyList() : c;
    }

    public static final <T> ArrayList<T> collectionToArrayListEmptyInsteadOfNull(Collection<? extends T> c) {
        return (c == null) ? new ArrayList<T>() : new ArrayList<T>(c);
    }

    /**
     * A new ArrayList holding the elements of the given iterable, or an empty one for null.
     */
    public static final <T> ArrayList<T> arrayList(Iterable<? extends T> source) {
        final ArrayList<T> ret = new ArrayList<T>();
        addFromIterable(source, ret);
        return ret;
    }

    /**
     * A new HashMap holding the entries of the given map, or an empty one for null.
     */
    public static final <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> source) {
        return (source == null) ? new HashMap<K, V>() : new HashMap<K, V>(source);
    }

    /**
     * A map from consecutive indices, starting with the given one, to the elements in iteration
     * order.
     */
    public static final <V> Map<Integer, V> indexedMap(Iterable<? extends V> source, int startIndex) {
        final Map<Integer, V> ret = new LinkedHashMap<Integer, V>();
        if (source != null) {
            int i = startIndex;
            for (V v : source) {
                ret.put(Integer.valueOf(i++), v);
            }
        }
        return ret;
    }

    /**
     * Adds the elements of source to dest; a null source adds nothing.
     */
    public static final <T, C extends Collection<? super T>> C copy(Iterable<? extends T> source, C dest) {
        return addFromIterable(source, dest);
    }

    /**
     * Puts the entries of source into dest; a null source puts nothing.
     */
    public static final <K, V, M extends Map<? super K, ? super V>> M copy(Map<? extends K, ? extends V> source, M dest) {
        if (source != null) {
            dest.putAll(source);
        }
        return dest;
    }

    /**
     * Adds the non-null elements of source to dest.
     */
    public static final <T, C extends Collection<? super T>> C copyNonNull(Iterable<? extends T> source, C dest) {
        if (source != null) {
            for (T t : source) {
                addIfNotNull(t, dest);
            }
        }
        return dest;
    }

    /**
     * Empties dest, then adds the elements of source to it.
     */
    public static final <T, C extends Collection<? super T>> C clearAndCopy(Iterable<? extends T> source, C dest) {
        dest.clear();
        return addFromIterable(source, dest);
    }

    public static final <T> boolean addIfNotNull(T t, Collection<? super T> dest) {
        return (t != null) && dest.add(t);
    }

    public static final <T, C extends Collection<? super T>> C addFromIterable(Iterable<? extends T> source, C dest) {
        if (source != null) {
            for (T t : source) {
                dest.add(t);
            }
        }
        return dest;
    }

    public static final <T, C extends Collection<? super T>> C addFromIterator(Iterator<? extends T> source, C dest) {
        if (source != null) {
            while (source.hasNext()) {
                dest.add(source.next());
            }
        }
        return dest;
    }

    public static final <F, T, C extends Collection<? super T>> C addConvertedFromIterable(Iterable<? extends F> source, C dest,
            Function<? super F, ? extends T> converter) {
        if (source != null) {
            for (F f : source) {
                dest.add(converter.apply(f));
            }
        }
        return dest;
    }

    public static final <F, T, C extends Collection<? super T>> C addConvertedFromIterator(Iterator<? extends F> source, C dest,
            Function<? super F, ? extends T> converter) {
        if (source != null) {
            while (source.hasNext()) {
                dest.add(converter.apply(source.next()));
            }
        }
        return dest;
    }

    /**
     * Adds to dest each element that stands in only one of a and b (those removed and those
     * added).
     */
    public static final <T> void unique(Collection<? extends T> a, Collection<? extends T> b, Collection<? super T> dest) {
        for (T t : a) {
            if (!b.contains(t)) {
                dest.add(t);
            }
        }
        for (T t : b) {
            if (!a.contains(t)) {
                dest.add(t);
            }
        }
    }

    /**
     * Sorts the collection in natural order when it is a list; other collections are left as
     * they are.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static final void sortIfList(Collection<?> c) {
        if (c instanceof List) {
            Collections.sort((List) c);
        }
    }

    // maps

    /**
     * Puts the value under the key, or removes the key when the value is null.
     */
    public static final <K, V> V putOrRemove(Map<K, V> map, K key, V value) {
        return (value == null) ? map.remove(key) : map.put(key, value);
    }

    public static final <K, V> boolean putIfNotNull(K key, V value, Map<? super K, ? super V> map) {
        if (value == null) {
            return false;
        }
        map.put(key, value);
        return true;
    }

    public static final <K, V> V getOrCreateAndPut(Map<K, V> map, K key, Supplier<? extends V> creator) {
        V ret = map.get(key);
        if (ret == null) {
            ret = creator.get();
            map.put(key, ret);
        }
        return ret;
    }

    public static final <K, V, L extends K> V getOrCreateAndPut(Map<K, V> map, L key, Function<? super L, ? extends V> creator) {
        V ret = map.get(key);
        if (ret == null) {
            ret = creator.apply(key);
            map.put(key, ret);
        }
        return ret;
    }

    // iterators and iterables

    /**
     * The integers from start to end, both included.
     */
    public static final Iterator<Integer> intRangeIterator(final int start, final int end) {
        return new Iterator<Integer>() {
            private long next = start;

            @Override
            public boolean hasNext() {
                return this.next <= end;
            }

            @Override
            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return Integer.valueOf((int) this.next++);
            }
        };
    }

    /**
     * An iterator that returns the same value for ever.
     */
    public static final <T> Iterator<T> infiniteSingleValueIterator(final T value) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public T next() {
                return value;
            }
        };
    }

    public static final <T> Iterable<T> infiniteSingleValueIterable(final T value) {
        return () -> infiniteSingleValueIterator(value);
    }

    public static final <F, T> Iterator<T> convertingIterator(final Iterator<? extends F> source, final Function<? super F, ? extends T> converter) {
        Objects.requireNonNull(converter);
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public T next() {
                return converter.apply(source.next());
            }

            @Override
            public void remove() {
                source.remove();
            }
        };
    }

    public static final <F, T> Iterator<T> convertingIterator(Iterable<? extends F> source, Function<? super F, ? extends T> converter) {
        return convertingIterator(source.iterator(), converter);
    }

    public static final <F, T> Iterable<T> convertingIterable(final Iterable<? extends F> source, final Function<? super F, ? extends T> converter) {
        Objects.requireNonNull(converter);
        return () -> convertingIterator(source.iterator(), converter);
    }

    public static final <T> Iterator<T> filteredIterator(final Iterator<? extends T> source, final Predicate<? super T> filter) {
        Objects.requireNonNull(filter);
        return new Iterator<T>() {
            private T next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                while (!this.ready && source.hasNext()) {
                    final T candidate = source.next();
                    if (filter.test(candidate)) {
                        this.next = candidate;
                        this.ready = true;
                    }
                }
                return this.ready;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                this.ready = false;
                final T ret = this.next;
                this.next = null;
                return ret;
            }
        };
    }

    public static final <T> Iterator<T> filteredIterator(Iterable<? extends T> source, Predicate<? super T> filter) {
        return filteredIterator(source.iterator(), filter);
    }

    public static final <T> Iterable<T> filteringIterable(final Iterable<? extends T> source, final Predicate<? super T> filter) {
        Objects.requireNonNull(filter);
        return () -> filteredIterator(source.iterator(), filter);
    }
}
