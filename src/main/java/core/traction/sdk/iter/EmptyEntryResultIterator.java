/*
 * An EntryResultIterator that never yields a result: hasNext is false, both counts are zero and
 * the last id is null. It holds no state that changes, so copy and emptyCopy return this same
 * object and reset does nothing. It still reports the request, sort order and covered date range
 * it was built with. The date range is fetched from the supplier on each call.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.DateRange;

import core.traction.sdk.EntryResult;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

import tsi.sdk.JournalRequest_;

public final class EmptyEntryResultIterator<R extends EntryResult> implements EntryResultIterator<R> {
	// instance data
	private final int sortOrder;
	private final JournalRequest_ jreq;
	private final Supplier<DateRange> coveredDateRange;

	// constructor(s)
	public EmptyEntryResultIterator(JournalRequest_ jreq, int sortOrder, Supplier<DateRange> coveredDateRange) {
		this.jreq = jreq;
		this.sortOrder = sortOrder;
		this.coveredDateRange = coveredDateRange;
	}

	@Override
	public final String toString() {
		return "[empty results]";
	}

	@Override
	public final int getSortOrder() {
		return sortOrder;
	}

	@Override
	public final void reset() {}

	@Override
	public final boolean hasNext() {
		return false;
	}

	@Override
	public final R next() {
		throw new NoSuchElementException();
	}

	@Override
	public final void accept() {
		// accept and ignore throw because next never returned a result for them to apply to.
		throw new IllegalStateException();
	}

	@Override
	public final void ignore() {
		throw new IllegalStateException();
	}

	@Override
	public final int getAcceptedResultCount() {
		return 0;
	}

	@Override
	public final int getIgnoredResultCount() {
		return 0;
	}

	@Override
	public final Long getLastResultId() {
		return null;
	}

	@Override
	public final JournalRequest_ getJournalRequest() {
		return jreq;
	}

	@Override
	public final EntryResultIterator<R> copy() {
		return this;
	}
	
	@Override
	public final EntryResultIterator<R> emptyCopy() {
		return this;
	}
	
	@Override
	public final DateRange getCoveredDateRange() {
		return coveredDateRange.get();
	}

	@Override
	public final int getUpperSizeBound() {
		// A zero bound makes the interface's default isEmpty return true.
		return 0;
	}
}
