/*
 * Supplies the reference buckets to loop over, taken from the current entry's entry class. With no
 * current entry in the scope it logs a warning and returns an empty iterator, so the loop body
 * never runs.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;
import java.util.Iterator;

public final class EntryReferenceBuckets extends ReferenceBuckets {
	public EntryReferenceBuckets(Configuration config) {
		super(config);
	}


	@Override
	protected final Iterator<? extends ReferenceBucket> getReferenceBuckets(Scope scope) {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry==null) {
            logMissingObjectWarning(scope, Entry.class);
            return Collections.emptyIterator();
        }
		return currentEntry.getEntryClass().getReferenceBuckets().iterator();
	}

}
