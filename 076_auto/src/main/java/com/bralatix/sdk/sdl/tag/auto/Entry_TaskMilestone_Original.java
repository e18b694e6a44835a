/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's original method
 */
public final class Entry_TaskMilestone_Original extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isOriginal();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Other runtime errors are logged with a generic message, and the method falls through
			// to return false.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
