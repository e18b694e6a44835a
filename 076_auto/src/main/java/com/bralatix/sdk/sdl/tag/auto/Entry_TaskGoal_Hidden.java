package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is hidden, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:hidden</code>). 
 */
public final class Entry_TaskGoal_Hidden extends com.bralatix.sdk.sdl.BooleanTag {

	/**
	 * A missing entry or task goal yields false, so callers cannot tell it apart from a goal that
	 * is not hidden.
	 */
	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isHidden();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
