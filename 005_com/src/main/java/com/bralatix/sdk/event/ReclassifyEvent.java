package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.HashSet;

import tsi.sdk.ReclassificationIterator_;

/**
 * Event that is generated when an entry classification is changed.
 * 
 * 
 */
public class ReclassifyEvent
    extends EntryEvent
{
  public ReclassifyEvent(Context context,
                         EventContext eventContext,
                         TractionId metaId)
  {
    // The source is the id of the reclassify record, not the reclassified entries.
    super(context, eventContext, metaId);
  }

  @Override
  public String getEventType()
  {
    return "reclassify";
  }

  public Entry getReclassifyRecord(CJournalRequest jreq)
  {
    // This is the record of the change; use getReclassifiedEntries for the entries themselves.
    return getTarget(jreq);
  }

  /**
   * Convenience method for accessing the {@link Reclassification}(s) of the
   * {@link Entry} that was reclassified.<br/>
   * <br/>
   * The {@link Reclassification}(s) are derived from the {@link ReferenceSet}
   * of the entry.<br/>
   * <br/>
   * To derive the {@link Reclassification}(s) of the parent the
   * {@link ReferenceSet} must be retrieved using the {@link TractionId} of the
   * parent.<br/>
   * 
   * @return {@link Reclassification}(s) of the entry
   */
  public ReclassificationIterator getReclassifications(CJournalRequest jreq)
  {
    // getTarget returns null on load failure, and then there are no reclassifications.
    Entry reclassifyRecord = getTarget(jreq);
    if (reclassifyRecord == null)
    {
      return new ReclassificationIterator_(0, ReferenceIterator.EMPTY_REFERENCE_ITERATOR, null);
    }
    ReferenceSet refs = reclassifyRecord.getReferences();

    // Asks for reclassifications with the argument 2 on the record's reference set.
    return refs.getReclassifications(2);
  }

  /**
   * Convenience method to return an iterator of the reclassified entries.
   * 
   * @param jreq journal request context
   * @return an entry iterator
   */
  public EntryIterator getReclassifiedEntries(CJournalRequest jreq)
  {
    // A set removes duplicates, so an entry reclassified in several ways is loaded once; iteration
    // order is not kept.
    HashSet<TractionId> ids = new HashSet<TractionId>();

    ReclassificationIterator iter = getReclassifications(jreq);
    while (iter.hasNext())
    {
      Reclassification recat = iter.nextReclassification();
      // removeItem drops the item part of the id so that ids for the same entry collapse to one.
      ids.add(recat.getTractionId().removeItem());
    }

    TractionId idarray[] = ids.toArray(new TractionId[ids.size()]);

    Journal journal = this.context.getJournal();
    // Loads all the collected entries in one call with the caller's request.
    return journal.getEntries(idarray, jreq);
  }
}
