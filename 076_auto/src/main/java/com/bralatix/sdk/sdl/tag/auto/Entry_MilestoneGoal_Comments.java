/*
 * Reports whether the milestone goal of the current entry, chosen by the current journal request,
 * has comments; errors are logged and make the tag false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Tag to determine if milestone entry goal has any comments. */
public final class Entry_MilestoneGoal_Comments extends BooleanTag {
	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).hasComments();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
