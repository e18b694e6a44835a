/*
 * Wraps an entry iterator in the generic request-timeout wrapper, forwarding sort order and
 * copying by wrapping a copy of the inner iterator.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

public final class RequestTimeoutEntryIterator extends RequestTimeoutIterator<Entry, EntryIterator> implements EntryIterator {

	public RequestTimeoutEntryIterator(final EntryIterator wrap) {
		super(wrap);
	}

	@Override
	public final int getSortOrder() {
		return wrap.getSortOrder();
	}
	
	@Override
	public final EntryIterator copy() {
		return new RequestTimeoutEntryIterator(wrap.copy());
	}
}
