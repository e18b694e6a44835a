package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is historic, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:historic</code>). 
 */
public final class Entry_TaskGoal_Historic extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * The task goal is fetched for the current journal request, so the result depends on that
	 * request as well as on the entry.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isHistoric();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
