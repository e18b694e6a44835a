/*
 * Reports, as a boolean tag condition, whether the current entry's task milestone for the current
 * journal request is published.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * class to represent Entry's current TaskMilestone object's published method
 */
public final class Entry_TaskMilestone_Published extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).isPublished();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		// Any logged failure makes the condition false, so a missing milestone reads as
		// unpublished.
		return false;
	}
}
