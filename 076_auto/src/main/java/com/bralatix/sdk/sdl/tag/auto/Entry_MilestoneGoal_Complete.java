/*
 * Reports whether the current entry's milestone goal for the current journal request is complete,
 * falling back to false after logging a missing object or other runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal is complete. */
public final class Entry_MilestoneGoal_Complete extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).isComplete();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
