/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is historic.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's historic method
 */
public final class Entry_TaskMilestone_Historic extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isHistoric();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Other runtime failures are logged and swallowed, and the condition then evaluates to
			// false.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
