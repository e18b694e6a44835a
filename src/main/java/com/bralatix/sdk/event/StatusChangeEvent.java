package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract base class for entry events that change the status of other entries.
 */
public abstract class StatusChangeEvent extends EntryEvent
{
  /**
   * This is fixed per subclass at construction and selects which kind of reference on the target
   * entry counts as affected.
   */
  private final int referenceType;
  
  /**
   * @param context The {@link Context} for the current request.
   * @param eventContext The {@link EventContext} corresponding to this event.
   * @param id The {@link TractionId} of the subject of the event.
   * @param referenceType The type of the target references.
   */
  public StatusChangeEvent(Context context, EventContext eventContext, TractionId id, int referenceType)
  {
    super(context, eventContext, id);
    this.referenceType = referenceType;
  }
  
  /**
   * Returns the references of the target entry to the items or entries affected by this status change event.
   * @param jrequest Read {@link CJournalRequest}.
   * @return a {@link ReferenceIterator} over the affected references, empty if there is no target entry.
   */
  public ReferenceIterator getTargetReferences(CJournalRequest jrequest)
  {
    // With no target entry, every accessor below yields an empty result instead of failing.
    Entry target = getTarget(jrequest);
    if (target == null)
      return ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
    
    return target.getReferences().getReferences(referenceType, Reference.DIRECTION_OUTGOING);
  }
  
  /**
   * Returns the entries affected by this status change event, loaded from the journal by their entry ids
   * (item parts removed, duplicates dropped).
   * <p>See also {@link #getExactTargetEntries(CJournalRequest)}.
   * @param jrequest Read {@link CJournalRequest}.
   * @return an {@link EntryIterator} over the affected entries.
   */
  public EntryIterator getTargetEntries(CJournalRequest jrequest)
  {
    // Item parts are stripped so that references to several items of one entry collapse to a
    // single entry id. The LinkedHashSet drops those duplicates while keeping the first-seen
    // order. For example, references to items 1 and 2 of the same entry load that entry once.
    Set<TractionId> targetIds = getTargetReferences(jrequest).stream().map(Reference::getTractionId)
      .map(TractionId::removeItem).collect(Collectors.toCollection(LinkedHashSet::new));

    return context.getJournal().getEntries(targetIds, jrequest);
  }
  
  /**
   * Returns the entries affected by this status change event, taken directly from the target references.
   * <p>See also {@link #getTargetEntries(CJournalRequest)}.
   * @param jrequest Read {@link CJournalRequest}.
   * @return an {@link EntryIterator} over the entries of the target references.
   */
  public EntryIterator getExactTargetEntries(CJournalRequest jrequest)
  {
    // Unlike getTargetEntries, this keeps one result per reference without stripping items or
    // removing duplicates, so an entry may appear more than once.
    return getTargetReferences(jrequest).toEntryIterator(jrequest);
  }
}
