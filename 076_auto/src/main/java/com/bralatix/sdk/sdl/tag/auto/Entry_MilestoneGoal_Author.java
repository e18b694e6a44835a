/*
 * Supplies UserTag with the author of the current entry's milestone goal for the current journal
 * request; failures are logged and null is returned instead of a user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/** Tag to get the author of this milestone entry goal. */
public final class Entry_MilestoneGoal_Author extends UserTag {
	@Override
	protected final User getUser(final Scope scope) {
		try {
			return scope.getCurrentEntry().getMilestoneGoal(scope.getCurrentJournalRequest()).getAuthor();
		} catch (NullPointerException ex) {
			logMissingObjectWarning(scope, ex);
		} catch (RuntimeException ex) {
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
