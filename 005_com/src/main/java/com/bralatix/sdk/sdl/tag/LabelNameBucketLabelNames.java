/*
 * Label-name source that takes the names from the current label name bucket in the scope and
 * passes the context and a null second argument to the bucket.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;

public final class LabelNameBucketLabelNames extends LabelNamesTag
{
	public LabelNameBucketLabelNames(Configuration config)
	{
		super(config);
	}

	public final LabelNameIterator getLabelNameIterator (Scope scope, LabelNameSet set)
	{
		LabelNameBucket bucket = LabelNameBucketTag.getCurrentLabelNameBucket(scope);
		// With no current bucket, an empty iterator is returned, so the loop visits nothing.
		if (bucket == null)
		{
			return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
		}
		return bucket.getLabelNames(scope.getContext(), null);
	}
}
