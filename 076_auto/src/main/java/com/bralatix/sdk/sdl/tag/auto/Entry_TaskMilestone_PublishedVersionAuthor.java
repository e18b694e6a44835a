/*
 * Gives the user tag the published version author of the current entry's task milestone, resolved
 * for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * class to represent Entry's current TaskMilestone object's published_version_author method
 */
public final class Entry_TaskMilestone_PublishedVersionAuthor extends UserTag {
	@Override
	protected final User getUser(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getPublishedVersionAuthor();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		// Null is returned after a logged exception, so the user tag receives no author.
		return null;
	}
}
