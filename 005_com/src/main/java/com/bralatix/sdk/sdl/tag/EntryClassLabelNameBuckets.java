/*
 * Supplies the label name buckets of the entry class found through the current configured element,
 * filtered by a predicate when one is given.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Iterate over the label name buckets of the current entry class,
 * optionally restricted by a filter.
 */
public class EntryClassLabelNameBuckets extends LabelNameBuckets {
	public EntryClassLabelNameBuckets(Configuration config) {
		super(config);
	}

	
	@Override
	protected final Iterator<? extends LabelNameBucket> getLabelNameBuckets(Scope scope, Predicate<LabelNameBucket> pred) {
		EntryClass tc = getEntryClass(scope);
		// Returns null, not an empty iterator, when there is no entry class.
		if (tc == null)
			return null;

		Iterator<? extends LabelNameBucket> iter = tc.getLabelNameBuckets(scope.getContext()).iterator();
		// A null predicate returns every bucket unfiltered.
		if (pred == null)
			return iter;
		return CollectionsUtil.filteredIterator(iter, pred);
	}

	protected EntryClass getEntryClass(Scope scope) {
		// Unlike EntryClassLabelNameBucket, this looks up the class through the current configured
		// element rather than the scope's current EntryClass.
		return EntryClassTag.getCurrentEntryClass(scope);
	}

}
