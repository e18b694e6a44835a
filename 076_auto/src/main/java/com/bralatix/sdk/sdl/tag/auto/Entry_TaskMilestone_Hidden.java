/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is hidden.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's hidden method
 */
public final class Entry_TaskMilestone_Hidden extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isHidden();
		} catch (NullPointerException npe) {
			// A missing entry or milestone is logged here, and the condition then falls through to
			// false.
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
