/*
 * Live blog results tag that allows its query only when the scope has a current entry whose label
 * already exists.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.query.tag.LiveBlogResults;
import com.bralatix.sdk.sdl.Scope;

public class EntryLiveBlogResults extends LiveBlogResults {

	public EntryLiveBlogResults(Configuration config) {
		super(config);
	}
	
	@Override
	protected final boolean checkAvailableQ(final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		} else {
			final LabelName label = entry.getLabelName();
			// A new label has nothing stored to query yet, so this case logs an info message and
			// returns false, as a missing entry does.
			if (label.isNew()) {
				logInfo(scope, null, label + " doesn't yet exist, and can't be used to query or search");
			} else {
				return true;
			}
		}
		return false;
	}
	
}
