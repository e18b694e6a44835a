/*
 * Hands DateTag the date of the current entry's milestone goal for the current journal request;
 * after a logged failure it returns null instead of a date.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Tag to get the date for milestone entry goal. */
public final class Entry_MilestoneGoal_Date extends DateTag {
	@Override
	protected final Date getDate(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getDate();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
