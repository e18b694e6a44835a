/*
 * Picks, from the current entry class's label name buckets, the one the inherited matching logic
 * selects, or null when there is no current entry class.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.data.tag.LabelNameBucketTag;

/**
 * Selects the matching label name bucket of the current entry class.
 */
public class EntryClassLabelNameBucket extends LabelNameBucketTag {
	public EntryClassLabelNameBucket(Configuration config) {
		super(config);
	}

	
	@Override
	protected final LabelNameBucket getLabelNameBucket(Scope scope) {
		EntryClass tc = getEntryClass(scope);
		if (tc == null)
			return null;

		return getMatchingLabelNameBucket(scope, tc.getLabelNameBuckets(scope.getContext()));
	}

	/**
	 * Reads the current EntryClass straight from the scope, and subclasses may override this
	 * source.
	 */
	protected EntryClass getEntryClass(Scope scope) {
		return scope.getCurrent(EntryClass.class);
	}

}
