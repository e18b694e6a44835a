/*
 * Gives the date tag the creation date of the current entry's task milestone, resolved against the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * class to represent Entry's current TaskMilestone object's date_created method
 */
public final class Entry_TaskMilestone_DateCreated extends DateTag {
	@Override
	protected final Date getDate(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getDateCreated();
		} catch (NullPointerException npe) {
			// A missing entry or milestone anywhere in the call chain shows up here as a
			// NullPointerException and is logged as a missing object.
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
