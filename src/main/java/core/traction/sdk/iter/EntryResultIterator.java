package core.traction.sdk.iter;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.DateRange;

import core.traction.sdk.EntryResult;

import tsi.sdk.JournalRequest_;

public interface EntryResultIterator<R extends EntryResult> {
	// includes an accept/ignore pattern to allow for counting purposes

	// methods
	public int getSortOrder();

	public boolean hasNext();
	
	public R next();
	
	public void accept();
	
	public void ignore();

	public void reset();

	public int getAcceptedResultCount();

	public int getIgnoredResultCount();

	public Long getLastResultId();
	
	public JournalRequest_ getJournalRequest();

	public EntryResultIterator<R> copy();

	public default EntryResultIterator<R> emptyCopy() {
		// The date range is computed now and frozen into the copy, not deferred.
		return new EmptyEntryResultIterator<R>(getJournalRequest(),getSortOrder(),Suppliers.ofInstance(getCoveredDateRange()));
	}

	public DateRange getCoveredDateRange();
	
	/**
	 * Relies on getUpperSizeBound being zero only when nothing can be returned.
	 */
	public default boolean isEmpty() {
		// default implementation: ask for the upper size bound and see if it's zero
		if (this.getUpperSizeBound() == 0)
			return true;
		else
			return false;
	}

	public int getUpperSizeBound();
}
