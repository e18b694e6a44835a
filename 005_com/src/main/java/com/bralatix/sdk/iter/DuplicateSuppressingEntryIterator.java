package com.bralatix.sdk.iter;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Filters elements that occur more than once in the underlying iterable stream
 * of {@link Entry} objects, using the entry's {@link TractionId} to detect the
 * duplicates.
 */
@Beta
public final class DuplicateSuppressingEntryIterator extends DuplicateSuppressingTractionIterator<Entry, TractionId, EntryIterator> implements EntryIterator {

	/**
	 * Wraps the given iterator without copying it, so this instance consumes the same underlying
	 * stream as any other holder of it.
	 */
	public DuplicateSuppressingEntryIterator(EntryIterator iter) {
		super(iter);
	}

	@Override
	public final Entry nextEntry() {
		return next();
	}

	@Override
	public final int getSortOrder() {
		return iter.getSortOrder();
	}

	@Override
	public final EntryIterator copy() {
		// Shares the same underlying iterator rather than copying it, and starts with an empty set
		// of seen ids, so both instances advance the same stream.
		return new DuplicateSuppressingEntryIterator(iter);
	}

	@Override
	protected final TractionId getId(Entry candidate) {
		return candidate.getTractionId();
	}
}
