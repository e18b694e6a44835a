/*
 * Boolean template tag that reports whether the goal entry in scope has at least one task,
 * returning false with a logged warning when no entry is in scope or its custom type is not goal.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Returns true if the goal entry in scope has at least one task.
 */
public final class GoalHasTasks extends BooleanTag {
	public GoalHasTasks(Configuration config) {
		super(config);
	}

	
	@Override
	public final boolean isTrue(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}
		
		String customType = entry.getCustomEntryType();
		// Comparing against the literal also gives false for a null type, which is then logged as
		// the argument of the warning.
		if(!"goal".equals(customType)) {
			logWarning(scope, new IllegalArgumentException(customType),"This tag requires a project (goal) entry to be in scope");
			return false;
		}
		
		JournalRequest jrequest = scope.getContext().createCleanJournalRequest();
		//Limit Results in DB
		jrequest.setMaxResults(1); 
		jrequest.setFocusRange(StandardDateRange.createSimpleAllInstance(scope.getContext().getTodaysDate()));

		if (entry.getGoalTasks(jrequest).hasNext()) 		
			return true;
		return false;

	}

}
