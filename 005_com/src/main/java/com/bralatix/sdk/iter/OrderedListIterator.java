/*
 * Reorders a wrapped iterator so that items whose keys appear in a given order list come last, in
 * that list's order. Items with unlisted keys pass through in their original sequence. Listed
 * items are held in buffers until the wrapped iterator is drained. The iterator always holds one
 * prefetched item in next, and findNext refills it after each call.
 */
package com.bralatix.sdk.iter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

public abstract class OrderedListIterator<T, I extends TractionIterator<T>, K> implements TractionIterator<T> {

    protected final I iter;
    protected final List<K> order;
    protected final Function<T, K> keyGenerator;
    protected final Iterable<? extends T> extras;
    /**
     * Maps keys to buffered items; a second item with the same key replaces the first.
     */
    private final Map<K, T> itemBuffer = new HashMap<K, T>();
    /**
     * Used only to tell whether anything is still buffered; the order list, not this queue,
     * decides emission order.
     */
    private final Queue<K> keyBuffer = new LinkedList<K>();
    private T next;
    private int orderIndex = 0;

    public OrderedListIterator(I iter, List<K> order, Function<T, K> keyGenerator) {
        this(iter, order, keyGenerator, null);
    }

    /**
     * Extras are buffered like listed items, so they come out only at their key's position in the
     * order list.
     */
    public OrderedListIterator(I iter, List<K> order, Function<T, K> keyGenerator, Iterable<? extends T> extras) {
        if (extras!=null) for (final T cur : extras) {
            final K key = keyGenerator.apply(cur);
            keyBuffer.add(key);
            itemBuffer.put(key, cur);
        }
        this.extras = extras;
        this.iter = iter;
        this.order = order;
        this.keyGenerator = keyGenerator;
        // Prefetching here means hasNext is correct before the first next call.
        next = findNext();
    }

    @Override
    public boolean hasNext() {
        return next!=null;
    }

    @Override
    public T next() {
        T ret = next;
        if(ret != null) {
            next = findNext();
        }
        return ret;
    }

    @Override
    public void reset() {
        iter.reset();
        resetBuffer();
    }

    @Override
    public int size() {
        // Reports the wrapped iterator's size; buffering does not change it.
        return iter.size();
    }

    @Override
    public boolean isEmpty() {
        return iter.isEmpty();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears both buffers and restarts the walk over the order list before prefetching again.
     */
    protected final void resetBuffer() {
        itemBuffer.clear();
        keyBuffer.clear();
        orderIndex = 0;
        next = findNext();
    }

    /**
     * Example: order [x, y] and wrapped items x, z, y give z first (x is buffered), then x, then
     * y, then null.
     */
    protected final T findNext() {
        T ret = null;

        // 1. grab from iterator until the next key is NOT in ORDER
        while (iter.hasNext()) {
            final T curitem = iter.next();
            final K curkey = keyGenerator.apply(curitem);
            // The first unlisted item stops the scan and is returned at once; listed items before
            // it stay buffered.
            if (!order.contains(curkey)) {
                ret = curitem;
                break;
            }
            keyBuffer.add(curkey);
            itemBuffer.put(curkey, curitem);
        }

        // 2. if we didn't get anything, then build up from ORDER based on buffers
        if (ret == null && !keyBuffer.isEmpty()) {
            // while we have no result and there is still more to traverse
            while (ret == null && orderIndex < order.size()) {
                // A listed key with no buffered item yields null here, so the loop moves on to the
                // next key.
                final K curkey = order.get(orderIndex++);
                keyBuffer.remove(curkey);
                ret = itemBuffer.remove(curkey);
            }
        }
        return ret;
    }

    /**
     * Consumes this iterator to build a new key order: selected is moved before the key next, or
     * appended if next never appears.
     */
    public List<K> updateOrder(K selected, K next) {
        boolean foundInsertionPoint = false;
        List<K> newOrder = new ArrayList<K>(order.size());
        while(hasNext()) {
            T entry = next();
            K cur = keyGenerator.apply(entry);
            // The comparison uses this parameter, which hides the next field.
            if (cur.equals(next)) {
                foundInsertionPoint = true;
                newOrder.add(selected);
            }
            if (!(cur.equals(selected))) {
                newOrder.add(cur);
            }
        }
        if (!foundInsertionPoint) {
            newOrder.add(selected);
        }
        return newOrder;
    }
    
    /**
     * Example: list [a, b, c], inserting c before a gives [c, a, b]; if the reference element is
     * absent, the new element goes at the end.
     */
    public static <K> List<K> insertBefore(final List<K> list, final K newElement, final K referenceElement) {
        boolean foundInsertionPoint = false;
        final List<K> newOrder = new ArrayList<K>(list.size());
        for (final K cur : list) {
            if (cur.equals(referenceElement)) {
              foundInsertionPoint = true;
              newOrder.add(newElement);
            }
            if (!(cur.equals(newElement))) {
                newOrder.add(cur);
            }
        }
        if (!foundInsertionPoint) {
            newOrder.add(newElement);
        }
        return newOrder;
    }

}
