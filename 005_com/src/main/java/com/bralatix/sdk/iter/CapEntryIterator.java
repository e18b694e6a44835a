/*
 * Limits an entry iterator to a maximum count through CapIterator. getInstanceForMax reads the
 * maximum from the journal request and wraps the iterator only when that maximum is zero or more.
 * The wrapped iterator's sort order is stored at construction.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.iter.CapIterator;

/**
 * Caps an {@link EntryIterator} to enforce a maximum
 * number of iterations.
 * 
 * @see #getInstanceForMax(EntryIterator, CJournalRequest)
 * @see CJournalRequest
 */
public final class CapEntryIterator
extends CapIterator<EntryIterator,Entry>
implements EntryIterator {

	private final int sortOrder;
	
	/**
	 * A negative maximum means no cap, so the input is returned unchanged; for example, -1 returns
	 * iter, while 0 or 25 wraps it.
	 */
	public static final EntryIterator getInstanceForMax(
			EntryIterator iter,
			CJournalRequest jrequest) {
		// Cap our max.
		int max = jrequest.getMaxResults();
		if (max >= 0) {
			Debug.explain.println("Applying max cap ",max,".");
			return new CapEntryIterator(iter,max,jrequest);
		}
		else {
			return iter;
		}
	}
	
	public CapEntryIterator(
			EntryIterator wrap,
			int max,
			CJournalRequest jreq) {
		super(wrap, max, jreq);
		// Sort order is read once here, and getSortOrder returns this stored value afterwards.
		sortOrder = wrap.getSortOrder();
	}
	
	@Override
	public final Entry nextEntry() {
		return next();
	}

	@Override
	public final int getSortOrder() {
		return sortOrder;
	}

	@Override
	public final EntryIterator copy() {
		return new CapEntryIterator(wrap_.copy(),max_,jreq_);
	}

	@Override
	protected final String getResultId(Entry nextResult) {
		return nextResult.getResultId();
	}

}
