package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is mine, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:mine</code>). 
 */
public final class Entry_TaskGoal_Mine extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Every runtime failure during lookup yields false; only NullPointerException is reported as a
	 * missing object, others as unexpected errors.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isMine();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
