package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry has significant references, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:significant-references</code>). 
 */
public final class Entry_TaskGoal_SignificantReferences extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * A missing entry or task goal yields false, which matches a goal without significant
	 * references; the NullPointerException is logged separately from other errors.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).hasSignificantReferences();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
