/*
 * Reports whether the current entry's milestone goal, picked by the current journal request, is
 * current; the fallback after any logged failure is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal is current. */
public final class Entry_MilestoneGoal_Current extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).isCurrent();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a caught exception, since the try block returns otherwise.
		return false;
	}
}
