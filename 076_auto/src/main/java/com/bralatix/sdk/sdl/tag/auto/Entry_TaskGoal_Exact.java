package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is exact, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:exact</code>). 
 */
public final class Entry_TaskGoal_Exact extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * The NullPointerException catch must stay before the RuntimeException one; reversing them
	 * leaves an unreachable catch that fails to compile.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isExact();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
