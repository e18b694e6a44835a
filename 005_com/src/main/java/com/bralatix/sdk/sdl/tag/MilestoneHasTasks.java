/*
 * Boolean tag that is true when the milestone entry in scope has at least one task in a date range
 * built around today, and false with a logged warning when no milestone entry is present.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class MilestoneHasTasks extends BooleanTag {
	public MilestoneHasTasks(Configuration config) {
		super(config);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		} else {
			String milestoneType = entry.getCustomEntryType();
			// The literal comes first in equals, so an entry with no custom type counts as not a
			// milestone and yields false.
			if (!"milestone".equals(milestoneType)) {
				logWarning(scope, new IllegalArgumentException(milestoneType), "This tag requires a milestone entry to be in scope");
				return false;
			}
		}
		JournalRequest jrequest = scope.getContext().createCleanJournalRequest();
		// One result is enough to tell whether any task exists, so the query is capped at one.
		jrequest.setMaxResults(1);
		jrequest.setFocusRange(StandardDateRange.createSimpleAllInstance(scope.getContext().getTodaysDate()));
		if (entry.getMilestoneTasks(jrequest).hasNext()) {
			return true;
		} else {
			return false;
		}
	}

}
