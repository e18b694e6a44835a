package com.bralatix.sdk.sdl.tag.auto;

/**
 * The entry updated value of the task goal of the current entry (SDL Tag: <code>entry:task-goal:entry-updated</code>).
 */
public final class Entry_TaskGoal_EntryUpdated extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// The value goes through String.valueOf, whose result is never null, so the write is
			// skipped only when an exception is caught.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getEntryUpdated() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
