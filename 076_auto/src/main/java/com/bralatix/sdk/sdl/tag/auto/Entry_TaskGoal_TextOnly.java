package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is text only, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:text-only</code>). 
 */
public final class Entry_TaskGoal_TextOnly extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Failures never propagate: a NullPointerException logs a missing-object warning, other
	 * runtime exceptions an unexpected-error warning, and both yield false.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isTextOnly();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
