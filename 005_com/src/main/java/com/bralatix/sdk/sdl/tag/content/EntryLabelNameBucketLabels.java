package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the Labels in the current {@link LabelNameBucket}.
 * Labels are sorted alphabetically by display name unless another
 * sort order is requested.
 *
 * @see LabelNameBucket
 * @see EntryLabelNameBuckets
 */
public class EntryLabelNameBucketLabels extends AbstractEntryTitleItemLabels
{
	/**
	 * Falls back to a warning and null when no LabelNameBucket is current in the scope, leaving
	 * the base class to decide what an absent bucket renders.
	 */
	@Override
	protected final LabelNameBucket getLabelNameBucket(final Scope scope)
	{
		LabelNameBucket bucket = scope.getCurrent(LabelNameBucket.class);
		if (bucket == null)
		{
			logMissingObjectWarning(scope, LabelNameBucket.class);
			return null;
		}
		return bucket;
	}

	@Override
    protected LabelSet.SortOrder getSortOrder(Scope scope)
    {
        // A NONE sort from the base class becomes ascending display-name order, so bucket labels
        // are never left unsorted by default.
        LabelSet.SortOrder sort = super.getSortOrder(scope);
        return (sort == LabelSet.StandardSortOrder.NONE) ?
                LabelSet.StandardSortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING : sort;
    }
}
