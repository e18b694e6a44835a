package com.bralatix.sdk.sdl.tag.auto;

/**
 * The sort date of the task goal of the current entry (SDL Tag: <code>entry:task-goal:sort-date</code>).
 */
public final class Entry_TaskGoal_SortDate extends com.bralatix.sdk.sdl.DateTag {

	/**
	 * Returns null instead of throwing when the entry or task goal is missing, logging the
	 * NullPointerException as a missing object.
	 */
	protected final java.util.Date getDate( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
		return (java.util.Date)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getSortDate();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return null;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return null;
		}
	}

}
