/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is exact.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's exact method
 */
public final class Entry_TaskMilestone_Exact extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		// NullPointerException must come before RuntimeException, since it is a subclass and would
		// otherwise be unreachable.
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isExact();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
