package com.bralatix.sdk.sdl.tag.auto;

/**
 * The path of the task goal of the current entry (SDL Tag: <code>entry:task-goal:path</code>).
 */
public final class Entry_TaskGoal_Path extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// A null current entry or task goal writes nothing and logs a missing-object warning
			// instead of aborting the page.
			write_if_not_null( out_, scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getPath() );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
