/*
 * Writes the permalink of the current entry's task goal, built with the scope's current URL
 * generator, to the output; any runtime failure while resolving it is logged as a warning rather
 * than propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

/**
 * The permalink of the task goal of the current entry (SDL Tag: <code>entry:task-goal:permalink</code>).
 */
public final class Entry_TaskGoal_Permalink extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			write_if_not_null( out_, scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getPermalink( scope_.getCurrentUrlGenerator() ) );
		} catch ( NullPointerException npe ) {
			// A null current entry or task goal anywhere in the call chain lands here.
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
