/*
 * Stores strings in the inherited sorted list, each wrapped in a TsiStringComparable whose compare
 * key is its upper-case form. Ordering, duplicate checks, removal and search therefore ignore
 * letter case, while the original string is kept for reading back. The string overloads build that
 * wrapper and delegate to the base class. The comparator-based search scans forward from a start
 * index with a caller-supplied comparator instead of compareTo.
 */
package tsi.util;

import java.util.ArrayList;
import java.util.List;

public class TsiSortedStringVector
    extends TsiSortedVector<TsiStringComparable> {

	public TsiSortedStringVector(boolean storeDuplicates, int capacity) {
		super(storeDuplicates, capacity);
	}

	public TsiSortedStringVector(boolean storeDuplicates, List<String> list,
	                          boolean presorted) {
		// Capacity is 1.2 times the list size, truncated, e.g. 10 items give 12; each item then
		// goes through the sorted insert whatever presorted says, so equal keys are dropped when
		// storeDuplicates is false.
		super(storeDuplicates, (int) (list.size() * 1.2));
		int sz = list.size();
		for (int i = 0; i < sz; ++i) {
			String item = list.get(i);
			insert(new TsiStringComparable(item, item.toUpperCase()));
		}
	}

	@Override
	public ArrayList data() {
		// Builds a fresh list of the original strings in key order instead of returning the
		// backing list, so edits to the result do not touch the vector.
		ArrayList<String> ret = new ArrayList();
		int sz = size();
		for (int i = 0; i < sz; i++) {
			ret.add(stringAt(i));
		}
		return ret;
	}

	public ArrayList<String> strings() {
		ArrayList<String> ret = new ArrayList();
		int sz = size();
		for (int i = 0; i < sz; i++) {
			ret.add(stringAt(i));
		}
		return ret;
	}
	
	public String stringAt(int i) {
		// value keeps the original casing; the upper-case key is used only for comparing.
		return elementAt(i).value;
	}

	
	public Iterator insert(String item) {
		// Duplicates are judged by key, so after "abc", inserting "ABC" with duplicates off
		// returns the existing slot.
		return insert(new TsiStringComparable(item, item.toUpperCase()));
	}

	public boolean remove(String item) {
		// Removes only the first element with an equal key, so remove("abc") also removes a stored
		// "ABC".
		return remove(new TsiStringComparable(item, item.toUpperCase()));
	}

	public Iterator search(String item) {
		return search(new TsiStringComparable(item, item.toUpperCase()));
	}
	
	
	public Iterator search(String item, Iterator start) {
		return search(new TsiStringComparable(item, item.toUpperCase()), start);
	}
	
	
	protected Iterator search(TsiSearchComparator<TsiStringComparable> comp, String item) {
		return search(comp, new TsiStringComparable(item, item.toUpperCase()));
	}
	
	
	public Iterator search(TsiSearchComparator<TsiStringComparable> comp, String item, Iterator start) {
		return search(comp, new TsiStringComparable(item, item.toUpperCase()), start);
	}
	
	
	protected Iterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item) {
		return search(comp, item, 0);
	}
	
	
	/**
	 * Search the entry in the sorted list and return it as an iterator. If
	 * not found, return an invalid iterator
	 */
	public Iterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item, Iterator start) {
		// A null start iterator means searching from index 0.
		return search(comp, item, start == null ? 0 : start.index);
	}
	
	
	/**
	 * The scan stops at the first element that comp does not rank below item and succeeds only on
	 * an exact 0; with keys A, C, E, searching C gives index 1, while searching B stops at C with
	 * a positive value and returns an invalid iterator. The list's order must agree with comp for
	 * this to work.
	 */
	protected Iterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item, int start) {
		if (isEmpty())
			return new Iterator();

		// look for first precedent
		int cur = start, val = 1;
		// When start is at or past the end the loop never runs, val stays 1 and the returned
		// iterator is invalid.
		for (; cur < size() && (val = comp.compare(data.get(cur), item)) < 0; ++cur) {
		}

		// check if found
		if (val != 0) {
			return new Iterator();
		}
		return new Iterator(cur);
	}
}
