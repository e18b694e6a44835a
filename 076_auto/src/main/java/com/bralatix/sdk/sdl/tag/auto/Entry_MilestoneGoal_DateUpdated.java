/*
 * Hands DateTag the updated date of the current entry's milestone goal for the current journal
 * request, returning null once a missing object or runtime error has been logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Tag to get the date that milestone entry goal was updated. */
public final class Entry_MilestoneGoal_DateUpdated extends DateTag {
	@Override
	protected final Date getDate(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getDateUpdated();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
