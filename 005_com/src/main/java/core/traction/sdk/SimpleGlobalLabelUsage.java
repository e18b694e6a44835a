/*
 * Holds one label-usage result: a normalized label name, the LabelName variants grouped under it,
 * a precomputed entry count, and a relative count that callers set later through
 * RelativeEntryCount. Both iterators are views over the shared labelNames collection. The entry
 * iterator queries the journal lazily and uses the stored JournalRequest_ for its context and sort
 * order.
 */
package core.traction.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;

import java.util.Collection;
import java.util.Iterator;

import tsi.sdk.JournalRequest_;

public final class SimpleGlobalLabelUsage implements GlobalLabelUsage, RelativeEntryCount {
  private final String normalizedName;
  private final Collection<LabelName> labelNames;
  private final int count;
  /**
   * Starts at 0; this is the only mutable field, and it changes only through
   * setRelativeEntryCount.
   */
  private int relativeCount;
  private final JournalRequest_ jreqForEntryIterator;

  public SimpleGlobalLabelUsage(String lname, Collection<LabelName> lnames, int count, JournalRequest_ jreqForEntryIterator) {
    this.normalizedName = lname;
    this.count = count;
    this.labelNames = lnames;
    this.relativeCount = 0;
    this.jreqForEntryIterator = jreqForEntryIterator;
  }

  public final String getNormalizedLabelName() {
    return normalizedName;
  }

  /**
   * Each call returns a fresh iterator over labelNames; copy and reset start again from the first
   * name, not from the current position.
   */
  public final LabelNameIterator getLabelNames() {
    return new LabelNameIterator() {
      private Iterator<LabelName> iter = labelNames.iterator();
      
      @Override
      public final boolean hasNext() {
        return iter.hasNext();
      }

      @Override
      public final LabelName next() {
        return nextLabelName();
      }

      @Override
      public final LabelName nextLabelName() {
        return iter.next();
      }

      @Override
      public LabelNameIterator copy() {
        return getLabelNames();
      }

      @Override
      public final int size() {
        return labelNames.size();
      }

      @Override
      public final void reset() {
        iter = labelNames.iterator();
      }

      @Override
      public final void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public EntryIterator getEntries() {
    return new EntryIterator() {
      // Stays null until a method needs data; wrapped() then runs the journal query once and
      // reuses the result.
      private EntryIterator wrapped;
      
      private final EntryIterator wrapped() {
        if (wrapped == null)
          wrapped = journal().getLabeledEntries(getEntriesLabelNameas(), jreqForEntryIterator);
        return wrapped;
      }

      @Override
      public final void remove() {
        throw new UnsupportedOperationException();
      }

      @Override
      public final void reset() {
        // Dropping the fetched iterator makes the next hasNext, size or nextEntry call repeat the
        // journal query.
        wrapped = null; // don't fetch until needed
      }

      @Override
      public final boolean hasNext() {
        return wrapped().hasNext();
      }

      @Override
      public final Entry next() {
        return nextEntry();
      }

      @Override
      public int size() {
        return wrapped().size();
      }

      @Override
      public final boolean isEmpty() {
        return wrapped().isEmpty();
      }

      @Override
      public Entry nextEntry() {
        return wrapped().nextEntry();
      }

      @Override
      public int getSortOrder() {
        // The sort order is read from the request without triggering the fetch.
        return jreqForEntryIterator.getSortOrder();
      }

      @Override
      public EntryIterator copy() {
        // Returns a new unfetched iterator, not one positioned where this one is.
        return getEntries();
      }

      private final Journal journal() {
        return jreqForEntryIterator.ctx.getJournal();
      }

      private final LabelName[] getEntriesLabelNameas() {
        return labelNames.toArray(new LabelName[labelNames.size()]);
      }
    };
  }
  
  public final int getEntryCount() {
    return count;
  }
  
  @Override
  public final int getRelativeEntryCount() {
    return relativeCount;
  }
  
  @Override
  public final void setRelativeEntryCount(int rel) {
    this.relativeCount = rel;
  }
  
  public final String toString() {
    return normalizedName + " (" + count + ")";
  }

}
