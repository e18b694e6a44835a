/*
 * Keeps elements in an ArrayList in ascending compareTo order, placing each new item by a linear
 * scan before the first element that is not smaller. Searches and score lists scan forward from a
 * start index in the same way. Iterator is an inner class that reads the enclosing vector's
 * current data and size, so it sees later inserts and removals. storeDuplicates_ decides whether
 * an item equal to a stored one gets its own slot.
 */
package tsi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TsiSortedVector<T extends TsiComparable<T>> {
	protected ArrayList<T> data;
	/**
	 * When false, inserting an item that compares equal to a stored one leaves the list unchanged
	 * and returns the stored item's position.
	 */
	private boolean storeDuplicates_ = false;

	public static final boolean NO_DUPLICATES = false;

	/**
	 * Returns the backing list itself; changes made through it bypass the ordering.
	 */
	public ArrayList<T> data() {
		return data;
	}

	public TsiSortedVector(boolean storeDuplicates, int capacity) {
		data = new ArrayList<T>(capacity);
		storeDuplicates_ = storeDuplicates;
	}

	/**
	 * Copies element references only; storeDuplicates_ keeps its default of false here.
	 */
	public TsiSortedVector(TsiSortedVector<T> src) {
		int sz = src.size();
		data = new ArrayList<T>(sz);
		for (int i = 0; i < sz; i++) {
			data.add(src.data.get(i));
		}
	}

	public TsiSortedVector(boolean storeDuplicates, List<T> list,
	                       boolean presorted) {
		// Must be set before the loop below, because insert reads it to decide on duplicates.
		storeDuplicates_ = storeDuplicates;
		int sz = list.size();
		if (presorted) {
			data = new ArrayList<T>(sz);
			// A presorted list is taken as-is, with no check of order and no removal of
			// duplicates.
			data.addAll(list);
		} else {
			data = new ArrayList<T>(sz);
			for (T t : list) {
				insert(t);
			}
		}
	}

	public int indexOf(T obj) {
		return indexOf(obj, 0);
	}

	public int indexOf(T obj, int start) {
		Iterator i = search(obj, start);
		// Gives the first equal element at or after start, or -1.
		return i.isValid ? i.index : -1;
	}

	public T elementAt(int i) {
		return data.get(i);
	}

	//XXX consider removing
	protected void removeElementAt(int i) {
		data.remove(i);
	}

	public T lastElement() {
		if (size() > 0)
			return data.get(data.size() - 1);
		return null;
	}

	//XXX consider removing
	protected void removeAllElements() {
		data.clear();
	}

	//XXX consider removing
	public void addElements(TsiSortedVector<T> elems) {
		int sz = elems.size();
		for (int i = 0; i < sz; i++) {
			insert(elems.elementAt(i));
		}
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public Iterator begin() {
		// An empty vector yields an invalid iterator rather than one at index 0.
		return size() > 0 ? new Iterator(0) : new Iterator();
	}

	public Iterator end() {
		return size() > 0 ? new Iterator(size() - 1) : new Iterator();
	}

	protected int compare(T first, T second) {
		return first.compareTo(second);
	}

	public TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item) {
		return genScoreList(scorer, item, 0);
	}

	public TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item,
	                                       Iterator start) {
		return genScoreList(scorer, item, start == null ? 0 : start.index);
	}

	protected TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item,
	                                          int start) {
		// The scan stops at the first negative score, and zero scores are skipped. For scores 3,
		// 0, 5, -1, 7, only the 3 and the 5 are added, and the 7 is never reached.
		TsiScoredVector<T> ret = new TsiScoredVector<T>(4);
		int val;
		for (int cur = start; cur < size()
		    && (val = scorer.score(data.get(cur), item)) >= 0; cur++) {
			if (val > 0) {
				TsiScoredEntry<T> e = new TsiScoredEntry<T>(val, data.get(cur));
				ret.insert(e);
			}
		}
		return ret;
	}

	public Iterator search(T item) {
		return search(item, 0);
	}

	public Iterator search(T item, Iterator start) {
		return search(item, start == null ? 0 : start.index);
	}

	protected Iterator search(T item, int start) {
		if (isEmpty())
			return new Iterator();

		// look for first precedent
		int cur = start, val = 1;
		// Because the list is ascending, the first element that is not smaller is where an equal
		// element would be.
		for (; cur < size() && (val = compare(data.get(cur), item)) < 0; ++cur) {
		}

		// check if found
		if (val != 0) {
			return new Iterator();
		}
		return new Iterator(cur);
	}

	public Iterator insert(T item) {
		// val starts at 1 so that an empty list, where the loop never compares, skips the
		// duplicate branch. For [2,5,8], inserting 5 stops at index 1. With duplicates off it
		// returns 1; with duplicates on the new 5 goes in before the old one. Inserting 9 runs to
		// cur == 3 and is appended.
		int cur = 0, val = 1;
		int sz = size();
		for (; cur < sz && (val = compare(data.get(cur), item)) < 0; ++cur) {
		}

		// check if duplicate
		if (!storeDuplicates_ && val == 0) {
			// no new entry
			return new Iterator(cur);
		}

		if (cur == sz) {
			data.add(item);
		} else {
			data.add(cur, item);
		}

		return new Iterator(cur);
	}

	//XXX consider removing
	protected boolean remove(T item) {
		Iterator i = search(item);
		if (!i.isValid())
			return false;
		// Only the first equal element is removed.
		data.remove(i.index);
		return true;
	}

	// --------------------------------------------------------------------------------------------------------------------------
	public class Iterator {
		protected int index;
		protected boolean isValid;

		protected Iterator() {
			// index stays 0, so an invalid iterator still reports a position.
			isValid = false;
		}

		protected Iterator(int start) {
			index = start;
			isValid = true;
		}

		public boolean isValid() {
			return isValid;
		}

		public void begin() {
			// Resets the position but not isValid, so an iterator invalidated by next or prev
			// stays invalid.
			index = 0;
		}

		public void end() {
			index = size() - 1;
		}

		public boolean prev() {
			// Stepping before the first element invalidates the iterator instead of moving to -1,
			// so callers check the return value or isValid.
			if (index <= 0) {
				isValid = false;
				return false;
			}
			index--;
			return true;
		}

		public boolean next() {
			// Stepping past the last element invalidates the iterator; toString below relies on
			// this to end its loop.
			if (index >= size() - 1) {
				isValid = false;
				return false;
			}
			index++;
			return true;
		}

		public T current() {
			return isValid ? data.get(index) : null;
		}

		@Override
		public String toString() {
			return current().toString();
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// For two elements a and b this produces "{ [2]: " followed by a, b and " }" on separate
		// lines; an empty vector gives "{ [0]: <empty> }".
		b.append("{ [").append(size()).append("]: ");
		Iterator i = begin();
		if (i.isValid()) {
			b.append("\n");
			while (i.isValid()) {
				b.append(i).append("\n");
				i.next();
			}
		} else {
			b.append("<empty>");
		}
		b.append(" }");
		return b.toString();
	}

	public final java.util.Iterator<T> javaIterator() {
		// The view is read-only, so the iterator's remove throws UnsupportedOperationException.
		return Collections.unmodifiableList(data).iterator();
	}
}
