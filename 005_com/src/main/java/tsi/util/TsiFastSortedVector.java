/*
 * Sorted vector without duplicates that adds a hash map from each element's index key to its
 * position, so lookups avoid the linear scan. The map is built lazily and dropped after each
 * insert, since insertion shifts positions; removal is disabled so the map cannot otherwise go
 * stale.
 */
package tsi.util;

import java.util.HashMap;
import java.util.List;

public class TsiFastSortedVector<T extends TsiFastComparable<T>>
    extends TsiSortedVector<T> {
	/**
	 * Index key to position in data; null until the next lookup rebuilds it.
	 */
	private HashMap<String, Integer> index;

	public TsiFastSortedVector(int capacity) {
		super(NO_DUPLICATES, capacity);
	}

	public TsiFastSortedVector(List<T> list) {
		super(NO_DUPLICATES, list, false);
	}

	@Override
	public Iterator insert(T item) {
		Iterator i = super.insert(item);
		trashIndex();
		return i;
	}

	@Override
	protected void removeElementAt(int i) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void removeAllElements() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Iterator search(T item, int start) {
		int index = findInFastIndex(item);
		if (index >= start) {
			return new Iterator(index);
		} else {
			return new Iterator();
		}
	}

	@Override
	protected TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item,
	                                          int start) {
		int index = findInFastIndex(item);
		if (index >= start) {
			TsiScoredVector<T> ret = new TsiScoredVector<T>(1);
			// An exact key hit is scored 100 and returned alone without asking the scorer.
			ret.insert(new TsiScoredEntry<T>(100, data.get(index)));
			return ret;
		}
		return super.genScoreList(scorer, item, start);
	}

	public int findInFastIndex(T item) {
		HashMap<String, Integer> fast = getFastIndex();
		Integer i = fast.get(item.getIndexKey());
		return i != null ? i : -1;
	}

	private void trashIndex() {
		index = null;
	}

	private HashMap<String, Integer> getFastIndex() {
		if (index == null) {
			HashMap<String, Integer> index = new HashMap<String, Integer>();
			for (int i = 0; i < data.size(); i++) {
				index.put(data.get(i).getIndexKey(), i);
			}
			this.index = index;
		}
		return index;
	}
}
