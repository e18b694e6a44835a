package com.bralatix.sdk.sdl.tag.auto;

/**
 * The inline image count of the task goal of the current entry (SDL Tag: <code>entry:task-goal:inline-image-count</code>).
 */
public final class Entry_TaskGoal_InlineImageCount extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// String.valueOf turns the count into text that is never null; only a caught exception
			// leaves the output empty.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getInlineImageCount() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
