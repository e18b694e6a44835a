package com.bralatix.sdk.sdl.tag.auto;

/**
 * The status of the task goal of the current entry (SDL Tag: <code>entry:task-goal:status</code>).
 */
public final class Entry_TaskGoal_Status extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// The status is written via String.valueOf, so once resolved it always produces text;
			// caught exceptions write nothing.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getStatus() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
