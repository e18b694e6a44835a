package com.bralatix.sdk.sdl.tag.auto;

/**
 * The significant references count of the task goal of the current entry (SDL Tag: <code>entry:task-goal:significant-references-count</code>).
 */
public final class Entry_TaskGoal_SignificantReferencesCount extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// String.valueOf makes the count non-null text, so write_if_not_null always writes
			// once the lookup succeeds; failures are only logged.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getSignificantReferencesCount() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
