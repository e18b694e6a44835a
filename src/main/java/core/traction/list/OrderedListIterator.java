/*
 * Reorders the items of a wrapped iterator against a list of keys. Items whose key is not in the
 * order list pass through at once in source order, while items with an ordered key are held in
 * buffers. Once the source is exhausted, the held items are released in key order. One item of
 * lookahead is kept in next, so a null item ends iteration. The updateOrder and insertBefore
 * methods build a new key list with one key moved before another.
 */
package core.traction.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

/**
 * Wraps an iterator to return its items in the given order.
 */
public class OrderedListIterator<T, I extends Iterator<T>, K> implements Iterator<T> {

	protected I              iter;
	private   List<K>        order;
	private   Function<T, K> keyGenerator;

	
	/**
	 * Buffered items are keyed by their key, so a later item with the same key replaces an earlier
	 * one.
	 */
	private Map<K, T> itemBuffer = new HashMap<K, T>();
	private Queue<K>  keyBuffer  = new LinkedList<K>(); // keys in order of our internal iteration

	private T next = null;

	private int orderIndex = 0;

	public OrderedListIterator(I iter, List<K> order, Function<T, K> keyGenerator) {
		this(iter, order, keyGenerator, null);
	}
		
	/**
	 * Extras go into the buffer before any source item. Since buffered items are released only by
	 * walking the order list, an extra whose key is not in order is never returned.
	 */
	public OrderedListIterator(I iter, List<K> order, Function<T, K> keyGenerator, Collection<T> extras) {
		if (extras != null) {
			for (T cur : extras) {
				K key = keyGenerator.apply(cur);
				keyBuffer.add(key);
				itemBuffer.put(key, cur);
			}
		}
		this.iter = iter;
		this.order = order;
		this.keyGenerator = keyGenerator;
		next = findNext();
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public T next() {
		T ret = next;
		if (ret != null) {
			next = findNext();
		}
		return ret;
	}

	/**
	 * Clears the buffers and restarts the order walk, but keeps reading the wrapped iterator from
	 * where it stands.
	 */
	public void resetBuffer() { // if you want to reuse
		itemBuffer.clear();
		keyBuffer.clear();
		orderIndex = 0;
		next = findNext();
	}

	/**
	 * With source [a,b,c] and order [c,a], the first call buffers a and returns b. The next call
	 * buffers c, finds the source empty, and returns c at order index 0. The call after that
	 * returns a. Order keys with no buffered item give null from remove, and the loop moves on to
	 * the next key.
	 */
	public T findNext() {
		T ret = null;
		while (iter.hasNext()) {
			T curitem = iter.next();
			K curkey = keyGenerator.apply(curitem);
			if (!order.contains(curkey)) {
				ret = curitem;
				break;
			} else {
				keyBuffer.add(curkey);
				itemBuffer.put(curkey, curitem);
			}
		}
		if ((ret == null) && !keyBuffer.isEmpty()) {
			while (ret == null && orderIndex < order.size()) {
				K key = order.get(orderIndex++);
				keyBuffer.remove(key);
				ret = itemBuffer.remove(key);
			}
		}
		return ret;
	}

	/**
	 * Drains this iterator to place selected just before next; for example, items a,b,c with
	 * updateOrder(c,a) give [c,a,b]. If next never appears, selected is appended at the end.
	 */
	public List<K> updateOrder(K selected, K next) {
		boolean foundInsertionPoint = false;
		List<K> newOrder = new ArrayList<K>(this.order.size());
		while (hasNext()) {
			T entry = next();
			K cur = keyGenerator.apply(entry);
			if (cur.equals(next)) {
				foundInsertionPoint = true;
				newOrder.add(selected);
			}
			if (!cur.equals(selected)) {
				newOrder.add(cur);
			}
		}
		if (!foundInsertionPoint) {
			newOrder.add(selected);
		}
		return newOrder;
	}
	
	/**
	 * Moves newElement to just before referenceElement, or to the end if the reference is absent;
	 * for example insertBefore([1,2,3],3,1) gives [3,1,2].
	 */
	public static <K> List<K> insertBefore(List<K> list, K newElement, K referenceElement) {
		boolean foundInsertionPoint = false;
		List<K> newOrder = new ArrayList<K>(list.size());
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
