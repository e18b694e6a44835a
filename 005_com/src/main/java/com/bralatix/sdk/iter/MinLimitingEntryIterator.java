package com.bralatix.sdk.iter;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;

import java.util.Date;

public final class MinLimitingEntryIterator extends MinLimitingIterator<EntryIterator, Entry> implements EntryIterator {

  /**
   * Adapts the min-then-date-range limiting to entries, using each entry's own date.
   */
  public MinLimitingEntryIterator(final EntryIterator wrap, final int min, final DateRange focusRange) { super(wrap, min, focusRange); }

  @Override public final Entry nextEntry() { return next(); }

  @Override
  protected final Date getDate(final Entry o) { return o.getDate(); }

  @Override public final int getSortOrder() { return wrap.getSortOrder(); }
  /**
   * The copy wraps a copy of the underlying iterator, so the copy and this iterator advance
   * independently.
   */
  @Override public final EntryIterator copy() { return new MinLimitingEntryIterator(wrap.copy(), min, focusRange); }

}
