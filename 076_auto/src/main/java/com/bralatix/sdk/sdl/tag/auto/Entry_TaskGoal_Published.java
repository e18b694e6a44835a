package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is published, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:published</code>). 
 */
public final class Entry_TaskGoal_Published extends com.bralatix.sdk.sdl.BooleanTag {

	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			// Lookup failures of any runtime kind evaluate to false, so a missing task goal reads
			// as not published.
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isPublished();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
