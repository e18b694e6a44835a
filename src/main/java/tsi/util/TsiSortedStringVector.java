/*
 * Wraps each string with its upper-cased form so the sorted vector can order and match strings,
 * and offers String overloads for insert, remove and search. Each String overload builds the same
 * pair and hands it to the inherited method. The comparator overloads all reach one linear scan,
 * which starts at a given index, at a given iterator's index, or at zero.
 */
package tsi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * TsiSortedStringVectors are simple wrappers around SortedVector which represent string
 * items and do efficient case-insensitive sorting. These are a specialization of
 * SortedVector which use a pair of Strings as their data items to implement
 * case-insensitive ordering.
 * 
 */
public class TsiSortedStringVector extends TsiSortedVector<TsiStringComparable> {
  public TsiSortedStringVector(boolean storeDuplicates, int capacity) {
    super(storeDuplicates, capacity);
  }

  public TsiSortedStringVector(boolean storeDuplicates, List<String> list, boolean presorted) {
    // Capacity is 20% above the list size, so 10 strings reserve 12 slots. Each string is then
    // inserted one by one, so ordering and duplicate handling follow the inherited insert.
    super(storeDuplicates, (int) (list.size() * 1.2));
    for (String item : list) {
      insert(new TsiStringComparable(item, item.toUpperCase()));
    }
  }

  /**
   * Builds a new list instead of returning the backing list as the inherited data() does, so
   * changing the result leaves the vector unchanged.
   */
  public ArrayList<TsiStringComparable> data() {
    ArrayList<TsiStringComparable> ret = new ArrayList<TsiStringComparable>();
    int sz = size();
    for (int i = 0; i < sz; i++) {
      ret.add(elementAt(i));
    }
    return ret;
  }

  public ArrayList<String> strings() {
    ArrayList<String> ret = new ArrayList<String>();
    int sz = size();
    for (int i = 0; i < sz; i++) {
      ret.add(stringAt(i));
    }
    return ret;
  }

  public String stringAt(int i) {
    return elementAt(i).value;
  }

  public TsiIterator insert(String item) {
    return insert(new TsiStringComparable(item, item.toUpperCase()));
  }

  public boolean remove(String item) {
    return remove(new TsiStringComparable(item, item.toUpperCase()));
  }

  public TsiIterator search(String item) {
    return search(new TsiStringComparable(item, item.toUpperCase()));
  }

  public TsiIterator search(String item, TsiIterator start) {
    return search(new TsiStringComparable(item, item.toUpperCase()), start);
  }

  protected TsiIterator search(TsiSearchComparator<TsiStringComparable> comp, String item) {
    return search(comp, new TsiStringComparable(item, item.toUpperCase()));
  }

  public TsiIterator search(TsiSearchComparator<TsiStringComparable> comp, String item, TsiIterator start) {
    return search(comp, new TsiStringComparable(item, item.toUpperCase()), start);
  }

  protected TsiIterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item) {
    return search(comp, item, 0);
  }

  public TsiIterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item, TsiIterator start) {
    // A null start iterator makes the scan begin at index 0.
    return search(comp, item, (start == null) ? 0 : start.index);
  }

  protected TsiIterator search(TsiSearchComparator<TsiStringComparable> comp, TsiStringComparable item, int start) {
    if (isEmpty()) {
      return new TsiIterator();
    }

    int cur = start, val = 0;
    // The scan moves forward while the comparator ranks the stored item before the target, and
    // stops at the first match or the first later item. For example, with comparator results -1,
    // -1, 0 from index 0, cur ends at 2 and that index is returned.
    while ((cur < size()) && ((val = comp.compare(data.get(cur), item)) < 0)) {
      cur++;
    }

    // If start is at or past the end, val stays 0, so the index is checked as well.
    if ((cur >= size()) || (val != 0)) {
      return new TsiIterator();
    }

    return new TsiIterator(cur);
  }

}
