/*
 * Reports whether the current entry's milestone goal for the current journal request is a comment;
 * a null entry or goal, or any runtime error, is logged and gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal is a comment. */
public final class Entry_MilestoneGoal_Comment extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).isComment();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
