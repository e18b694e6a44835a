package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is original, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:original</code>). 
 */
public final class Entry_TaskGoal_Original extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * A missing entry or task goal evaluates to false, the same answer as a goal that is not
	 * original.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isOriginal();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
