/*
 * Reports whether the current entry's milestone goal for the current journal request is content;
 * when the entry or goal is null, or anything else fails, the tag logs and returns false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal is content. */
public final class Entry_MilestoneGoal_Content extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).isContent();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
