package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

/**
 * A TractionIterator wrapper that checks for a request timeout or thread interrupt whenever
 * the next element is fetched.
 */
public final class RequestTimeoutEntryIterator extends RequestTimeoutIterator<Entry, EntryIterator>
	implements EntryIterator
{
	/**
	 * Only next() checks for a timeout or interrupt; nextEntry() delegates to it, so it gets the
	 * same check.
	 */
	public RequestTimeoutEntryIterator(EntryIterator wrap) { super(wrap); }
	@Override public final Entry nextEntry() { return next(); }
	@Override public final int getSortOrder() { return wrap.getSortOrder(); }

	/**
	 * The copy is wrapped again, so it keeps checking for timeouts.
	 */
	@Override
	public final EntryIterator copy() { return new RequestTimeoutEntryIterator(wrap.copy()); }
}
