package tsi.util;

/**
 * A TsiScoredVector is a specialization of a sorted vector that stores scored entries, as
 * opposed to single values. This is a sorted vector of TsiScoredEntries and shares its
 * interface.
 * 
 */

public class TsiScoredVector<T> extends TsiSortedVector<TsiScoredEntry<T>> {

  public TsiScoredVector(int capacity) {
    // Duplicates are kept, so entries with equal scores can sit side by side.
    super(true, capacity);
  }

  /**
   * A public way to empty the list, to reuse it again for another score list.
   */
  public void removeAllElements() {
    super.removeAllElements();
  }

  /**
   * If the best score in this list is unique, fetch its score. Returns -1 in non-unique or empty list.
   * @return
   */
  public int getBestScore() {
    if (size() == 0) {
      return -1;
    }
    // Assumes TsiScoredEntry orders the best score first.
    TsiScoredEntry<T> top = data.getFirst();
    int topscore = top.getScore();
    if (size() == 1) {
      return topscore;
    }
    TsiScoredEntry<T> next = data.get(1);
    // A tie for the top score gives -1, the same value an empty list gives.
    return (next.getScore() == topscore) ? -1 : topscore;
  }

  /**
   * Show all contents of a score vector.
   */
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("{ [").append(size()).append("]: ");
    TsiSortedVector<TsiScoredEntry<T>>.TsiIterator i = begin();
    if (i.isValid()) {
      b.append("\n");
      while (i.isValid()) {
        TsiScoredEntry<T> cur = i.current();
        b.append(cur.getItem()).append(" (").append(cur.getScore()).append(")\n");
        i.next();
      }
    } else {
      b.append("<empty>");
    }
    b.append(" }");
    return b.toString();
  }

}
