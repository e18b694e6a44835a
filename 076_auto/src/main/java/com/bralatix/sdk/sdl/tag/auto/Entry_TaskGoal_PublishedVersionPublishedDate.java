package com.bralatix.sdk.sdl.tag.auto;

/**
 * The published version's published date of the task goal of the current entry (SDL Tag: <code>entry:task-goal:published-version-published-date</code>).
 */
public final class Entry_TaskGoal_PublishedVersionPublishedDate extends com.bralatix.sdk.sdl.DateTag {

	/**
	 * A NullPointerException is logged as a missing object and null is returned instead of a date,
	 * so evaluation never throws.
	 */
	protected final java.util.Date getDate( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
		return (java.util.Date)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getPublishedVersionPublishedDate();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return null;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return null;
		}
	}

}
