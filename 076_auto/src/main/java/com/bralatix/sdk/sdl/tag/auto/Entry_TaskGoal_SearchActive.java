package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is search active, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:search-active</code>). 
 */
public final class Entry_TaskGoal_SearchActive extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * The NullPointerException catch comes first because the RuntimeException catch would
	 * otherwise swallow it and make it unreachable at compile time.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isSearchActive();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
