package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.query.tag.LiveBlogResults;
import com.bralatix.sdk.sdl.Scope;

/**
 * LiveBlog results for the current Entry.  No query is made when the
 * Entry's LabelName doesn't yet exist.
 *
 * @see LiveBlogResults
 */
public class EntryLiveBlogResults extends LiveBlogResults
{
    /**
     * The query runs only when there is a current Entry and its LabelName is not new. A new
     * LabelName is only logged at info level, not treated as an error.
     */
    @Override
	protected final boolean checkAvailableQ(final Scope scope)
	{
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return false;
        }

		LabelName entryLabelName = entry.getLabelName();
		if (entryLabelName.isNew())
		{
			logInfo(scope, null, entryLabelName + " doesn't yet exist, and can't be used to query or search");
        	return false;
		}
		return true;
	}
}
