package com.bralatix.sdk.sdl.tag.auto;

/**
 * The published version author of the task goal of the current entry (SDL Tag: <code>entry:task-goal:published-version-author</code>).
 */
public final class Entry_TaskGoal_PublishedVersionAuthor extends com.bralatix.sdk.sdl.tag.UserTag {

	/**
	 * The task goal is resolved against the current journal request; any missing link returns null
	 * after logging a warning.
	 */
	protected final com.bralatix.sdk.User getUser( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
		return (com.bralatix.sdk.User)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getPublishedVersionAuthor();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return null;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return null;
		}
	}

}
