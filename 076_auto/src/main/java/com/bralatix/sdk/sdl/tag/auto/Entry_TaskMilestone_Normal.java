/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is normal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's normal method
 */
public final class Entry_TaskMilestone_Normal extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isNormal();
		} catch (NullPointerException npe) {
			// A null entry or milestone is logged as missing, and the condition then evaluates to
			// false.
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
