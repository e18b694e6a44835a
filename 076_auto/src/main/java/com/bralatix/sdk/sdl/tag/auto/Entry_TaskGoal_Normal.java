package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is normal, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:normal</code>). 
 */
public final class Entry_TaskGoal_Normal extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * Keep the NullPointerException catch ahead of the RuntimeException one; otherwise the
	 * narrower catch is unreachable and compilation fails.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isNormal();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
