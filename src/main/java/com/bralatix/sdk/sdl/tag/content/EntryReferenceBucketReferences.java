package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Similar to {@link ConfigurableReferencesTag}, this one lists the references of the current
 * {@link Entry} that match the current {@link ReferenceBucket} (see
 * {@link ReferenceBucket#getMatchingReferences(Entry, java.util.Collection)}).
 * <p>
 * If there is no current entry or bucket, no references are returned.
 * 
 */
public final class EntryReferenceBucketReferences extends ConfigurableReferencesTag {

	/**
	 * Returns a <code>EntryReferenceBucketReferences</code> with the specified parent
	 * configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntryReferenceBucketReferences(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final ReferenceIterator getTractionIterator(Scope scope, Scope localScope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		// The bucket comes from the scope, so this tag only yields references when used inside an
		// iteration over reference buckets.
		final ReferenceBucket bucket = scope.getCurrent(ReferenceBucket.class);
		if (bucket == null) {
			logMissingObjectWarning(scope, ReferenceBucket.class);
			return null;
		}
		// Only the entry's outgoing significant references are passed in; the bucket
		// then narrows them to its own matches.
		return bucket.getMatchingReferences(entry,
				entry.getReferences().getAllSignificantReferences(Reference.DIRECTION_OUTGOING));
	}

}
