/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is mine.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's mine method
 */
public final class Entry_TaskMilestone_Mine extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		// NullPointerException is caught before its superclass RuntimeException, so missing
		// objects get the dedicated warning.
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isMine();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
