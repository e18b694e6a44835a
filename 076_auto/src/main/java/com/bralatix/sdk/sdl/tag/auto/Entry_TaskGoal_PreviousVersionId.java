package com.bralatix.sdk.sdl.tag.auto;

/**
 * The previous version identifier of the task goal of the current entry (SDL Tag: <code>entry:task-goal:previous-version-id</code>).
 */
public final class Entry_TaskGoal_PreviousVersionId extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// String.valueOf gives non-null text, so the write happens whenever the lookup
			// succeeds; failures are logged and write nothing.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getPreviousVersionId() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
