package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Abstract class from which all <code>StatusChangeEvent</code>s extend.
 */
public abstract class StatusChangeEvent extends EntryEvent {

	private final int referenceType;

	public StatusChangeEvent(Context context, EventContext eventContext, TractionId id, int referenceType) {
		super(context, eventContext, id);
		this.referenceType = referenceType;
	}

	/**
	 * Gets the {@link Reference}s of this event's reference type within the
	 * target {@link Entry}.
	 * 
	 * @param jrequest the {@link CJournalRequest} used to fetch data
	 * 
	 * @return a {@link ReferenceIterator} to go through, or an empty one if the
	 *         target entry could not be retrieved
	 */
	public ReferenceIterator getTargetReferences(CJournalRequest jrequest) {
		// getTarget may return null when the entry cannot be fetched with this request; that case
		// yields the shared empty iterator rather than null.
		Entry target = getTarget(jrequest);

		if (target == null) {
			return ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
		}

		// The reference type comes from the subclass constructor, for example 1024 for unlock and
		// 2048 for unpublish.
		return target.getReferences().getReferences(referenceType, 2);
	}

	/**
	 * Gets the {@link Entry}s that the target references point to exactly.
	 * 
	 * @param jrequest the {@link CJournalRequest} used to fetch data
	 * 
	 * @return an {@link EntryIterator} over the referenced entries
	 */
	public EntryIterator getExactTargetEntries(CJournalRequest jrequest) {
		return getTargetReferences(jrequest).toEntryIterator(jrequest);
	}

	/**
	 * Gets the {@link Entry}s that this status change event was created from.
	 * 
	 * <p>The item part is removed from each referenced id and duplicates are
	 * dropped, keeping the order of the references.
	 */
	public EntryIterator getTargetEntries(CJournalRequest jrequest) {
		// A LinkedHashSet drops duplicate entry ids while keeping the first-seen reference order;
		// several references into different items of one entry collapse to one id.
		Set<TractionId> ids = new LinkedHashSet<TractionId>();

		ReferenceIterator iter = getTargetReferences(jrequest);
		while (iter.hasNext()) {
			Reference recat = iter.nextReference();
			// Removing the item part turns an item-level id into the id of its whole entry.
			ids.add(recat.getTractionId().removeItem());
		}
		// The array is sized exactly to the set, so its length equals the number of distinct
		// entries requested.
		TractionId[] idarray  = ids.toArray(new TractionId[ids.size()]);
		Journal journal = context.getJournal();

		return journal.getEntries(idarray, jrequest);
	}
}
