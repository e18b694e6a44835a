package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is locked, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:locked</code>). 
 */
public final class Entry_TaskGoal_Locked extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Returns false, never throws, when the entry or task goal is missing; the
	 * NullPointerException is logged as a missing object first.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isLocked();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
