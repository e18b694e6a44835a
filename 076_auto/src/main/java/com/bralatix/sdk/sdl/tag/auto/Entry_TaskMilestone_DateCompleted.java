/*
 * Gives the date tag the completion date of the current entry's task milestone, resolved against
 * the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * class to represent Entry's current TaskMilestone object's date_completed method
 */
public final class Entry_TaskMilestone_DateCompleted extends DateTag {
	@Override
	protected final Date getDate(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDateCompleted();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		// This line is reached only after an exception has been logged, so the caller receives
		// null instead of a date.
		return null;
	}
}
