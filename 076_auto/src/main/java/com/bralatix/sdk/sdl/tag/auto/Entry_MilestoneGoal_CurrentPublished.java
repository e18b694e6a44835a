package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal is the current published one. */
public final class Entry_MilestoneGoal_CurrentPublished extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			// The goal is resolved against the current journal request.
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).isCurrentPublished();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		// Failure reads as not the current published goal, after logging.
		return false;
	}
}
