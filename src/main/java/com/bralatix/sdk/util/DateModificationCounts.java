/*
 * Counts how a sequence of dates changed from one element to the next: a date appearing after
 * null, a date becoming null, and a date moving earlier or later. The counts come either from any
 * iterator of dates or from an entry's journal history, where a caller-supplied function picks the
 * date out of each historical entry. Instances are immutable and compared field by field.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

public final class DateModificationCounts {

  private final int future;
  private final int past;
  private final int added;
  private final int removed;

  /**
   * Walks the sequence once and compares each element with the one before it; leading nulls count
   * nothing, and equal consecutive dates add nothing. For example, null, A, null, B, C with C
   * before B gives added 2, removed 1, past 1, future 0. An empty iterator gives all zeros.
   */
  public static final DateModificationCounts getInstance(Iterator<? extends UTCDisplayDate> dueDates) {
    // nulls aren't to be counted as additions/removals if they occur at the start of the stream.
    
    UTCDisplayDate lastDue = null;
    int future = 0, past = 0, added = 0, removed = 0;
    // the first non-null update is the first one we'll care about
    while (dueDates.hasNext() && lastDue == null) {
      lastDue = dueDates.next(); // may be null
      if (lastDue != null) {
        ++added;
      }
    }
    // continue processing, lastDue may still be null, but that's ok
    while (dueDates.hasNext()) {
      UTCDisplayDate due = dueDates.next(); // due may be null, which means removed
      if (due == null) {
        if (lastDue != null) {
          ++removed;
        }
      } else if (lastDue == null) {
        ++added;
      } else if (!due.equals(lastDue)) { // no change, no count
        // Dates that differ but share the same adjusted date count as future, because only a
        // strictly earlier date counts as past.
        if (due.getAdjustedDate().before(lastDue.getAdjustedDate())) {
          ++past;
        } else {
          ++future;
        }
      }
      // Updated even when due is null, so that a following non-null date counts as an addition.
      lastDue = due;
    }

    return getInstance(future, past, added, removed);
  }
  
  public static final DateModificationCounts getInstance(Entry entry, Function<? super Entry, UTCDisplayDate> getDate) {
    final EntryIterator iter = getHistory(entry);
    // Reading the history failed and was already logged, so every count is zero.
    if (iter == null) { // failed earlier
      return getInstance(0, 0, 0, 0);
    }
    // Each historical entry is mapped as the counting loop pulls it, and getDate may return null,
    // which counts as a removal when it follows a date.
    return getInstance(iter.stream().map(getDate).iterator());
  }
  
  public static final DateModificationCounts getInstance(int future, int past, int added, int removed) {
    return new DateModificationCounts(future, past, added, removed);
  }
  
  private static final EntryIterator getHistory(Entry entry) {
    try {
      JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
      jrequest.setSortOrder(1);
      return entry.getContext().getJournal().getHistory(entry.getOriginalId(), jrequest);
    } catch (AuthenticationException e) {
      Debug.logWarning(Debug.sdk, e, "Can't read history for " + entry + " to count due date changes");
    } catch (JournalException e) {
      Debug.logError(e, "Failed to read history of " + entry);
    }
    // Both kinds of failure end here, after a warning or an error has been logged.
    return null;
  }
  
  private DateModificationCounts(int future, int past, int added, int removed) {
    this.future = future;
    this.past = past;
    this.added = added;
    this.removed = removed;
  }
  
  
  @Override
  public final String toString() {
    return "{future:" + future + ",past:" + past + ",added:" + added + ",removed:" + removed + "}";
  }
  
  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof DateModificationCounts)) {
      return false;
    }
    
    DateModificationCounts otherCounts = (DateModificationCounts) other;
    if (this.future != otherCounts.future
        || this.past != otherCounts.past
        || this.added != otherCounts.added
        || this.removed != otherCounts.removed
     ) {
     return false; 
    }
    
    return true;
  }
  
  @Override
  public final int hashCode() {
    return Objects.hash(this.future, this.past, this.added, this.removed);
  }
  
  public final int getFuture() {
    return this.future;
  }
  
  public final int getPast() {
    return this.past;
  }
  
  public final int getAdded() {
    return this.added;
  }
  
  public final int getRemoved() {
    return this.removed;
  }
  
  /**
   * Sum of the four kinds of change, with each counted transition included once.
   */
  public final int getTotal() {
    return this.future + this.past + this.added + this.removed;
  }
}
