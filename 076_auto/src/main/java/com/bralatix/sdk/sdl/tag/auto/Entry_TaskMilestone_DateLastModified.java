/*
 * Gives the date tag the last-modified date of the current entry's task milestone, resolved
 * against the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * class to represent Entry's current TaskMilestone object's date_last_modified method
 */
public final class Entry_TaskMilestone_DateLastModified extends DateTag {
	@Override
	protected final Date getDate(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDateLastModified();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Any other runtime failure is logged with a generic message instead of propagating,
			// and the method then returns null.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
