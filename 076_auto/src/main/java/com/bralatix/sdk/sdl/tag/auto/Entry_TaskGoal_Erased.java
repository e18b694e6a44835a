package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry has been erased, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:erased</code>). 
 */
public final class Entry_TaskGoal_Erased extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Evaluation never throws a RuntimeException: a missing entry or task goal, or any other
	 * runtime error, reads as false.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).wasErased();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
