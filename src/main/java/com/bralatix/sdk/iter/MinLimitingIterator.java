package com.bralatix.sdk.iter;

import com.bralatix.sdk.DateRange;

import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Wraps an iterator and always passes through the first {@code min}
 * elements; after that, elements are only passed through while their date
 * lies within the focus range. Iteration ends at the first element that
 * falls outside.
 */
public abstract class MinLimitingIterator<I extends TractionIterator<T>, T> extends GenericTractionIterator<T> {

  protected final I wrap;
  protected final DateRange focusRange;
  protected final int min;

  private T next;
  private int count = 0;

  /**
   * Constructs a new MinLimitingIterator by wrapping the passed iterator.
   * @param wrap the iterator to wrap for filtering
   * @param min the minimum number of Entry objects to produce
   * @param focusRange the date range of entries to be included
   */
  public MinLimitingIterator(final I wrap, final int min, final DateRange focusRange) {
    this.wrap = wrap;
    this.min = min;
    this.focusRange = focusRange;
    // The first element is fetched during construction, so the wrapped iterator advances by one
    // before the first call to next.
    findNext();
  }

  /**
   * Returns <tt>true</tt> if the iteration has more elements. (In other
   * words, returns <tt>true</tt> if {@link #next} would return an element
   * rather than throwing an exception.)
   *
   * @return <tt>true</tt> if the iterator has more elements.
   */
  @Override
  public final boolean hasNext() {
    return next!=null;
  }

  @Override
  public final void reset() {
    // The count must go back to zero with the wrapped reset, so the first min elements pass again.
    count = 0;
    wrap.reset();
    findNext();
  }

  /**
   * Returns the next element in the iteration.
   *
   * @return the next element in the iteration.
   * @exception NoSuchElementException iteration has no more elements.
   */
  @Override
  public final T next() {
    if (hasNext()) {
      final T ret = next;
      findNext();
      return ret;
    } else {
      throw new NoSuchElementException();
    }
  }

  private final void findNext() {
    this.next = null;
    // if we have nothing more, then leave next null and return, otherwise
    // take the next element from the wrapped iterator
    if (!wrap.hasNext()) {
      // Example: with min 2, the first two elements always pass. A third element passes only if
      // its date is in the focus range, and the first one outside ends iteration even if later
      // ones would match.
      return;
    }
    final T wrapNext = wrap.next();
    // if we are in "pre window" then include it
    if (count < min) {
      // important that we only count when we are including so the
      // count works as expected in future matches
      count++;
      this.next = wrapNext;
      return;
    }
    // otherwise we are outside the window of this group, so we
    // need to do date based filtering
    if (focusRange.includes(getDate(wrapNext))) {
      count++;
      this.next = wrapNext;
      return;
    }
    // otherwise, no match, and next stays null, will be reported by, hasNext
    return;
  }

  protected abstract Date getDate(T o);

}
