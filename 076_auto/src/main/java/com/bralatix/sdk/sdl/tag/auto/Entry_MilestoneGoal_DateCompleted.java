/*
 * Hands DateTag the completion date of the current entry's milestone goal for the current journal
 * request, or null after logging a missing object or other runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Tag to get the date that milestone entry goal was completed. */
public final class Entry_MilestoneGoal_DateCompleted extends DateTag {
	@Override
	protected final Date getDate(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getDateCompleted();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
