package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Tag to get the date that milestone entry goal was last modified. */
public final class Entry_MilestoneGoal_DateLastModified extends DateTag {
	@Override
	protected final Date getDate(final Scope scope) {
		try {
			// The goal is resolved for the current journal request.
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getDateLastModified();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		// Returned only after a logged exception.
		return null;
	}
}
