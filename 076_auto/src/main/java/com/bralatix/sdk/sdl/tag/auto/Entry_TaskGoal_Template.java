package com.bralatix.sdk.sdl.tag.auto;

/**
 * Evaluates <code>true</code> if the task goal of the entry in the current journal entry is a template, <code>false</code> otherwise (SDL Tag: <code>entry:task-goal:template</code>). 
 */
public final class Entry_TaskGoal_Template extends com.bralatix.sdk.sdl.BooleanTag {

	public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
			// A missing entry or task goal reads as false, the same as a goal that is not a
			// template.
			return (boolean)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).isTemplate();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return false;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return false;
		}
	}

}
