/*
 * Adapts a reference iterator into an entry iterator. Each reference becomes a single DbEntry
 * built from that reference's other entry, while hasNext, size, isEmpty and reset are passed
 * straight to the wrapped iterator.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import core.traction.db.admin.DbJournalInfo;

public class DbReferenceEntryIterator implements EntryIterator
{
  private final DbJournalInfo journalInfo;
  private final ReferenceIterator iter;
  protected final CJournalRequest jrequest;

  public DbReferenceEntryIterator(DbJournalInfo journalInfo, ReferenceIterator iter,
                            CJournalRequest jrequest)
  {
    this.journalInfo = journalInfo;
    this.iter = iter;
    this.jrequest = jrequest;
  }

  @Override
  public boolean hasNext()
  {
    return iter.hasNext();
  }

  @Override
  public Entry next()
  {
    // Every reference from the wrapped iterator must be a DbReference, or the cast throws
    // ClassCastException.
    return getDbEntry((DbReference) iter.next());
  }

  @Override
  public void reset()
  {
    iter.reset();
  }

  @Override
  public int size()
  {
    return iter.size();
  }

  @Override
  public boolean isEmpty()
  {
    return iter.isEmpty();
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  protected DbEntry getDbEntry(DbReference next)
  {
    return DbEntry.newSingle(journalInfo, next.otherEntry, jrequest);
  }

  @Override
  public int getSortOrder()
  {
    // Reports a fixed sort order of 0 whatever the wrapped references' order.
    return 0;
  }

  @Override
  public EntryIterator copy()
  {
    // Copies the wrapped iterator too, so the two entry iterators advance independently.
    return new DbReferenceEntryIterator(journalInfo, iter.copy(), jrequest);
  }

}
