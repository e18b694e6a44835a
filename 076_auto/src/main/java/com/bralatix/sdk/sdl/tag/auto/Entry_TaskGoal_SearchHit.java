package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is a search hit, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:search-hit</code>). 
 */
public final class Entry_TaskGoal_SearchHit extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Whether the task goal is a search hit is asked of the goal resolved for the current journal
	 * request; failures evaluate to false.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isSearchHit();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
