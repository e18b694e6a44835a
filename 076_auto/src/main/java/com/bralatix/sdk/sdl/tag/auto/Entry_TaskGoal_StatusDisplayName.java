package com.bralatix.sdk.sdl.tag.auto;

/**
 * The status display name of the task goal of the current entry (SDL Tag: <code>entry:task-goal:status-display-name</code>).
 */
public final class Entry_TaskGoal_StatusDisplayName extends com.bralatix.sdk.sdl.Tag {

	/**
	 * Nothing is written when the chain throws; NullPointerException is logged as a missing
	 * object, any other runtime exception as unexpected.
	 */
	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			write_if_not_null( out_, scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getStatusDisplayName() );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
