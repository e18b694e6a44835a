/*
 * Gives the date tag the updated date of the current entry's task milestone, resolved against the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * class to represent Entry's current TaskMilestone object's date_updated method
 */
public final class Entry_TaskMilestone_DateUpdated extends DateTag {
	@Override
	protected final Date getDate(final Scope context) {
		// NullPointerException is caught before RuntimeException because it is a subclass; the
		// reverse order would not compile.
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDateUpdated();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
