package tsi.util;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A TsiSortedVector is a list of comparable objects that is kept in sorted order as items
 * are inserted, optionally storing duplicates.
 * 
 */
public class TsiSortedVector<T extends TsiComparable<T>> {

  protected ArrayList<T> data;
  /**
   * Defaults to false; every constructor sets it.
   */
  private boolean storeDuplicates_ = false;

  public ArrayList<T> data() {
    // Returns the live list; changing it can break the sort order and leave subclass caches stale.
    return data;
  }

  public static final boolean NO_DUPLICATES = false;

  /*
   * Without storeDuplicates, inserting an item equal to one already stored leaves the
   * vector unchanged.
   */
  public TsiSortedVector(boolean storeDuplicates, int capacity) {
    data = new ArrayList<T>(capacity);
    storeDuplicates_ = storeDuplicates;
  }

  public TsiSortedVector(TsiSortedVector<T> src) {
    int sz = src.size();
    data = new ArrayList<T>(sz);
    storeDuplicates_ = src.storeDuplicates_;
    for (int i = 0; i < sz; i++) {
      // Copies element references, so source and copy share their items.
      data.add(src.data.get(i));
    }
  }

  public TsiSortedVector(boolean storeDuplicates, List<T> list, boolean presorted) {
    storeDuplicates_ = storeDuplicates;
    int sz = list.size();
    if (presorted) {
      // If it's already sorted, we can pack the items in directly.
      data = new ArrayList<T>(sz);
      // The list is packed in as is, with no check of its order and no removal of duplicates.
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
    TsiSortedVector<T>.TsiIterator i = search(obj, start);
    return i.isValid ? i.index : -1;
  }

  public T elementAt(int i) {
    return data.get(i);
  }

  protected void removeElementAt(int i) {
    data.remove(i);
  }

  public T lastElement() {
    if (size() > 0) {
      return data.getLast();
    }
    return null;
  }

  protected void removeAllElements() {
    data.clear();
  }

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

  public TsiIterator begin() {
    return size() > 0 ? new TsiIterator(0) : new TsiIterator();
  }

  public TsiIterator end() {
    return size() > 0 ? new TsiIterator(size() - 1) : new TsiIterator();
  }

  protected int compare(T a, T b) {
    return a.compareTo(b);
  }

  /**
   * Generate a score list for this item against the scorer. Items are scored from the
   * start until the first negative score; those with a positive score are collected.
   * 
   * @param scorer
   * @param item
   * @return
   */
  public TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item) {
    return genScoreList(scorer, item, 0);
  }

  public TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item, TsiIterator start) {
    return genScoreList(scorer, item, (start == null) ? 0 : start.index);
  }

  protected TsiScoredVector<T> genScoreList(TsiScorer<T> scorer, T item, int start) {
    TsiScoredVector<T> ret = new TsiScoredVector<T>(4);

    int val = 0;
    int cur = start;
    // Scoring stops at the first negative score, so entries after it are never scored; entries
    // that score 0 are passed over.
    while ((cur < size()) && ((val = scorer.score(data.get(cur), item)) >= 0)) {
      if (val > 0) {
        TsiScoredEntry<T> e = new TsiScoredEntry<T>(val, data.get(cur));
        ret.insert(e);
      }
      cur++;
    }

    return ret;
  }

  public TsiIterator search(T item) {
    return search(item, 0);
  }

  public TsiIterator search(T item, TsiIterator start) {
    return search(item, (start == null) ? 0 : start.index);
  }

  protected TsiIterator search(T item, int start) {
    if (isEmpty()) {
      return new TsiIterator();
    }

    int cur = start, val = 1;
    // If start is at or past size(), the loop never runs and val stays 1, which yields an invalid
    // iterator.
    while ((cur < size()) && ((val = compare(data.get(cur), item)) < 0)) {
      cur++;
    }

    if (val != 0) {
      return new TsiIterator();
    }

    return new TsiIterator(cur);
  }

  public TsiIterator insert(T item) {
    int cur = 0, val = 1, sz = size();
    // val starts at 1, so an empty vector, or an item larger than all entries, never looks like a
    // duplicate.
    while ((cur < sz) && ((val = compare(data.get(cur), item)) < 0)) {
      cur++;
    }

    if (!storeDuplicates_ && (val == 0)) {
      // Returns the position of the existing equal entry; the vector is not changed.
      return new TsiIterator(cur);
    }

    if (cur == sz) {
      data.add(item);
    } else {
      // Duplicates go before the first equal entry, so later equal items come first.
      data.add(cur, item);
    }
    return new TsiIterator(cur);
  }

  protected boolean remove(T item) {
    TsiIterator i = search(item);
    if (!i.isValid()) {
      return false;
    }

    // Removes only the first matching entry, even when duplicates are stored.
    this.data.remove(i.index);
    return true;
  }

  public class TsiIterator {
    protected int index;
    protected boolean isValid;

    protected TsiIterator() {
      isValid = false;
    }

    protected TsiIterator(int start) {
      index = start;
      isValid = true;
    }

    public boolean isValid() {
      return isValid;
    }

    public void begin() {
      index = 0;
    }

    public void end() {
      // Moves the index without changing isValid.
      index = size() - 1;
    }

    public boolean prev() {
      if (index <= 0) {
        isValid = false;
        return false;
      }

      index--;
      return true;
    }

    public boolean next() {
      if (index >= size() - 1) {
        isValid = false;
        return false;
      }

      index++;
      return true;
    }

    public T current() {
      // The index is not range-checked; an iterator built past the end throws here.
      return isValid ? data.get(index) : null;
    }

    public String toString() {
      return Objects.toString(current(), null);
    }
  }

  /**
   * Show all contents of this vector.
   */
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("{ [").append(size()).append("]: ");
    TsiSortedVector<T>.TsiIterator i = begin();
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

  /**
   * Return an immutable java iterator over the elements in this sorted vector.
   * 
   * For performance reasons this assumes the {@link ArrayList} does not change for the duration of that iterator.
   * @return
   */
  public final Iterator<T> javaIterator() {
    // Changing data while iterating can cause ConcurrentModificationException.
    return Collections.unmodifiableList(data).iterator();
  }

  /**
   * Returns a set containing the elements of this sorted vector.
   * 
   * It will not handle {@code null} elements; trying to do so will throw a {@link NullPointerException}. 
   * 
   * @return
   */
  public final Set<T> toSet() {
    return ImmutableSet.copyOf(data);
  }

  /**
   * Return a {@link Stream} of all the elements
   * 
   * @return
   */
  public final Stream<T> stream() {
    return data.stream();
  }
}
