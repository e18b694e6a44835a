/*
 * Hands DateTag the creation date of the milestone goal that the current entry gives for the
 * current journal request; any caught failure is logged and null is returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Tag to get the date that milestone entry goal was created. */
public final class Entry_MilestoneGoal_DateCreated extends DateTag {
	@Override
	protected final Date getDate(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getDateCreated();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
