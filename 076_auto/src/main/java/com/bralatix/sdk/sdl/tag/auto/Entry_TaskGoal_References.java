package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry has references, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:references</code>). 
 */
public final class Entry_TaskGoal_References extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Any runtime exception during lookup evaluates to false, so a missing task goal reads as
	 * having no references.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).hasReferences();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
