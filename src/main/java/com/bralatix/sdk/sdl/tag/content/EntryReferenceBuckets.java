package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.ReferenceBuckets;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterates over the {@link ReferenceBucket}s of the current {@link Entry}'s entry class.
 * <p>
 * If no entry is available, returns an empty iterator.
 * 
 */
public final class EntryReferenceBuckets extends ReferenceBuckets {

	/**
	 * Returns a <code>EntryReferenceBuckets</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReferenceBuckets(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final Iterator<? extends ReferenceBucket> getReferenceBuckets(Scope scope) {
		final Entry currentEntry = scope.getCurrentEntry();
		// check for a valid current entry object
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			// An empty iterator rather than null, so callers can iterate without a null check.
			return Collections.emptyIterator();
		}
		// Buckets come from the entry's class, so every entry of the same class shares the same
		// buckets.
		return currentEntry.getEntryClass().getReferenceBuckets().iterator();
	}

}
