/*
 * Feeds the label name buckets of the EntryClass in scope to the inherited bucket-listing tag,
 * optionally narrowed by a predicate. When no entry class is in scope, a warning is logged and
 * null is returned.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.LabelNameBucketsTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.function.Predicate;

public class EntryClassLabelNameBuckets extends LabelNameBucketsTag
{
	public EntryClassLabelNameBuckets(final Configuration configuration)
	{
		super(configuration);
	}

	@Override
	protected final Iterable<? extends LabelNameBucket> getLabelNameBuckets(final Scope scope, final Predicate<LabelNameBucket> filter)
	{
		final EntryClass entryClass = this.getEntryClass(scope);
		if(entryClass == null) { return null; }

		final List<? extends LabelNameBucket> buckets = entryClass.getLabelNameBuckets();
		if(filter == null) { return buckets; }

		// Guava's filter returns a lazy view, so the predicate runs as the caller iterates rather
		// than here.
		return Iterables.filter(buckets, filter::test);
	}

	/**
	 * Protected and non-final, so subclasses can look up the entry class some other way while
	 * keeping the filtering above.
	 */
	protected EntryClass getEntryClass(final Scope scope)
	{
		final EntryClass entryClass = scope.getCurrent(EntryClass.class);

		if(entryClass == null)
		{
			logMissingObjectWarning(scope, EntryClass.class);
			return null;
		}

		return entryClass;
	}
}
