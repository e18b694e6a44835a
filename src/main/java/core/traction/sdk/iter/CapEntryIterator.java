/*
 * Adapts the capped iterator base to the entry-iterator interface: entries come from the base
 * class's next(), the sort order is read from the wrapped iterator, and each entry's result id is
 * its traction id's fqid as a string.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

public class CapEntryIterator extends CapIterator<EntryIterator, Entry>
                              implements EntryIterator {

  private final int sortOrder;

  public CapEntryIterator(EntryIterator wrap,
                          int max,
                          CJournalRequest jreq) {
    super(wrap, max, jreq);
    // Read once here, so later getSortOrder calls return this stored value rather than asking the
    // wrapped iterator again.
    this.sortOrder = wrap.getSortOrder();
  }

  @Override
  public final Entry nextEntry() {
    return next();
  }

  @Override
  public CapEntryIterator copy() {
    // The copy starts again from the beginning of a copy of the wrapped iterator.
    return new CapEntryIterator(wrap_.copy(), max_, jreq_);
  }

  @Override
  public int getSortOrder() {
    return sortOrder;
  }

  @Override
  protected String getResultId(Entry nextResult) {
    return String.valueOf(nextResult.getTractionId().getFqid());
  }

}
