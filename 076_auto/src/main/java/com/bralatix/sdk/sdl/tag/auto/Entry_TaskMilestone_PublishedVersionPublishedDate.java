/*
 * Gives the date tag the published date of the published version of the current entry's task
 * milestone, for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * class to represent Entry's current TaskMilestone object's published_version_published_date method
 */
public final class Entry_TaskMilestone_PublishedVersionPublishedDate extends DateTag {
	@Override
	protected final Date getDate(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getPublishedVersionPublishedDate();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			// Other runtime failures are logged with a generic message, and the method then
			// returns null instead of a date.
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
