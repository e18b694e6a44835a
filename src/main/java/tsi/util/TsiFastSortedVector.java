package tsi.util;

import java.util.HashMap;
import java.util.List;

/**
 * Like the SortedVector but provides lookups by index key in addition to Comparable.
 * 
 */
public class TsiFastSortedVector<T extends TsiFastComparable<T>> extends TsiSortedVector<T> {

  // fast access index
  private HashMap<String, Integer> index;

  public TsiFastSortedVector(int capacity) {
    // The fast index maps each key to a single position, so duplicates are never stored.
    super(NO_DUPLICATES, capacity);
  }

  public TsiFastSortedVector(List<T> list) {
    // Always re-sorts the list by insertion, since presorted is false.
    super(NO_DUPLICATES, list, false);
  }

  @Override
  public TsiSortedVector<T>.TsiIterator insert(T item) {
    TsiSortedVector<T>.TsiIterator i = super.insert(item);
    // Any insert can move the positions of later items, so the index is dropped and built again on
    // the next lookup.
    trashIndex();
    return i;
  }

  @Override
  protected void removeElementAt(int i) {
    // Removals are not supported, so the cached index cannot go stale through removal.
    throw new UnsupportedOperationException();
  }

  @Override
  protected void removeAllElements() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected TsiSortedVector<T>.TsiIterator search(T item, int start) {
    // A key found before start counts as not found; a key that is missing gives -1, which is below
    // any valid start.
    int index = findInFastIndex(item);
    if (index >= start) {
      return new TsiIterator(index);
    }

    return new TsiIterator();
  }

  @Override
  protected TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item, int start) {
    // With the fast index, we only ever return the one direct match
    int index = findInFastIndex(item);
    if (index >= start) {
      TsiScoredVector<T> ret = new TsiScoredVector<T>(1);
      // A direct key hit always gets a score of 100, and no other entries are scored.
      ret.insert(new TsiScoredEntry<T>(100, data.get(index)));
      return ret;
    }

    // but, if we don't find a fast index .. need to fall back to someone
    return super.genScoreList(scorer, item, start);
  }

  public int findInFastIndex(T item) {
    HashMap<String, Integer> fast = getFastIndex();
    // Items with equal index keys share one slot in the map, and the last position stored wins.
    Integer i = fast.get(item.getIndexKey());
    return i != null ? i.intValue() : -1;
  }

  private void trashIndex() {
    index = null;
  }

  private HashMap<String, Integer> getFastIndex() {

    if (this.index == null) {
      // Built lazily in O(n), then reused until the next insert.
      HashMap<String, Integer> index = new HashMap<String, Integer>();

      for (int i = 0; i < data.size(); i++) {
        index.put(data.get(i).getIndexKey(), i);
      }

      this.index = index;
    }

    return this.index;
  }

}
