package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Used during a reference bucket loop. Gets references from an entry that belong to the
 * reference bucket. The bucket is determined in the same way that it is by the <a
 * href="ReferenceBucketTag.html">referenceBucket</a> tag, that is, it is the iterated
 * ReferenceBucket if there is one, which it probably will be, or the bucket specified by the
 * reference_bucket_id attribute.
 * 
 */
public final class EntryReferenceBucketReferences extends References {
	public EntryReferenceBucketReferences(Configuration config) {
		super(config);
	}


	@Override
	protected final ReferenceIterator getReferenceIterator(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry==null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
		// The bucket comes from the enclosing loop or the reference_bucket_id attribute, as the
		// referenceBucket tag resolves it.
		ReferenceBucket bucket = ReferenceBucketTag.getCurrentReferenceBucket(scope);
		if (bucket==null) {
			logMissingObjectWarning(scope, ReferenceBucket.class);
			return null;
		}
		// Only references the entry's bucket matches are returned, drawn from the entry's
		// significant references at level 2.
		return bucket.getMatchingReferences(
				entry,
				entry.getReferences().getAllSignificantReferences(2));
	}

}
