/*
 * Reorders a wrapped iterator so items whose key is in `order` are held back and emitted after all
 * other items, in `order` sequence. `resetBuffer` seeds the buffers and pulls the first item,
 * `next` hands it out and pulls the next via `findNext`, and `reset` rewinds the source before
 * rebuilding the buffers. Non-ordered items pass through in source order.
 */
package com.bralatix.sdk.iter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.function.Function;

public abstract class OrderedListIterator<T, I extends TractionIterator<T>, K> implements TractionIterator<T> {

	protected final I iter;
	protected final List<K> order;
	protected final Function<T, K> keyGenerator;
	protected final Iterable<? extends T> extras;
	
	/**
	 * Held-back items by key; a later item with the same key replaces the earlier one.
	 */
	private final Map<K, T> itemBuffer = new HashMap<>();
	private final Queue<K> keyBuffer = new LinkedList<>();
	private T next;
	/**
	 * Position in `order` reached while flushing; only moves forward until `resetBuffer` zeroes
	 * it.
	 */
	private int orderIndex = 0;
	
	public OrderedListIterator(final I iter, final List<K> order, final Function<T, K> keyGenerator) {
		this(iter, order, keyGenerator, null);
	}
	
	public OrderedListIterator(final I iter, final List<K> order, final Function<T, K> keyGenerator, final Iterable<? extends T> extras) {
		this.extras = extras;
		this.iter = iter;
		this.order = order;
		this.keyGenerator = keyGenerator;
		// Buffers the extras, then one item of lookahead; hasNext is just whether it is non-null.
		resetBuffer();
	}
	
	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final T ret = next;
		next = findNext();
		return ret;
	}

	@Override
	public void reset() {
		iter.reset();
		resetBuffer();
	}

	@Override
	public int size() {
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
	 * Extras enter the same buffers as held-back items, so they come out only when the flush
	 * reaches their key in `order`.
	 */
	protected final void resetBuffer() {
		itemBuffer.clear();
		keyBuffer.clear();
		if (extras != null) {
			for (final T cur : extras) {
				final K key = keyGenerator.apply(cur);
				keyBuffer.add(key);
				itemBuffer.put(key, cur);
			}
		}
		orderIndex = 0;
		next = findNext();
	}
	
	/**
	 * Returns null only when the source is drained and no listed key has a buffered item left,
	 * which ends iteration.
	 */
	protected final T findNext() {
		T ret = null;
		while (iter.hasNext()) {
			final T curitem = iter.next();
			final K curkey = keyGenerator.apply(curitem);
			if (order.contains(curkey)) {
				// It's in the ordered set, wait to output
				keyBuffer.add(curkey);
				itemBuffer.put(curkey, curitem);
			} else {
				ret = curitem;
				break;
			}
		}
		
		if ((ret == null) && !keyBuffer.isEmpty()) {
			// time to start flushing the remaining ordered list
			while ((ret == null) && (orderIndex < order.size())) {
				final K key = order.get(orderIndex++);
				keyBuffer.remove(key);
				ret = itemBuffer.remove(key);
			}
		}
		return ret;
	}
	
	/**
	 * Drains the rest of this iterator, so `hasNext` is false afterwards until `reset`. Example:
	 * remaining keys A, B, C with selected C and next A give C, A, B.
	 */
	public List<K> updateOrder(final K selected, final K next) {
		boolean foundInsertionPoint = false;
		final List<K> newOrder = new ArrayList<>(order.size());
		while (hasNext()) {
			final T entry = next();
			final K cur = keyGenerator.apply(entry);
			if (cur.equals(next)) {
				foundInsertionPoint = true;
				newOrder.add(selected);
			}
			if (!cur.equals(selected)) {
				newOrder.add(cur);
			}
		}
		// If `next` never appears, `selected` goes to the end.
		if (!foundInsertionPoint) {
			newOrder.add(selected);
		}

		return newOrder;
	}
	
	/**
	 * Same move over a plain list: [A, B, C] with new C and reference A gives [C, A, B]; if the
	 * reference is missing, [A, B, C] becomes [A, B, C] with C moved to the end.
	 */
	public static <K> List<K> insertBefore(final List<K> list, final K newElement, final K referenceElement) {
		boolean foundInsertionPoint = false;
		final List<K> newOrder = new ArrayList<>(list.size());
		for (K cur : list) {
			if (cur.equals(referenceElement)) {
				foundInsertionPoint = true;
				newOrder.add(newElement);
			}
			if (!cur.equals(newElement)) {
				newOrder.add(cur);
			}
		}
		if (!foundInsertionPoint) {
			newOrder.add(newElement);
		}

		return newOrder;
	}
}
