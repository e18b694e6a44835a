package com.bralatix.sdk.sdl.tag.auto;

/**
 * The original identifier of the task goal of the current entry (SDL Tag: <code>entry:task-goal:original-id</code>).
 */
public final class Entry_TaskGoal_OriginalId extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// Converted with String.valueOf, so a resolved identifier always produces output;
			// nothing is written only after a logged exception.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getOriginalId() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
