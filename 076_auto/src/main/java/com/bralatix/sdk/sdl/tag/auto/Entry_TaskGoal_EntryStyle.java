package com.bralatix.sdk.sdl.tag.auto;

/**
 * The entry style of the task goal of the current entry (SDL Tag: <code>entry:task-goal:entry-style</code>).
 */
public final class Entry_TaskGoal_EntryStyle extends com.bralatix.sdk.sdl.Tag {

	/**
	 * If the entry or its task goal is absent, nothing is written; the failure is only logged, so
	 * page output continues.
	 */
	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			write_if_not_null( out_, scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getEntryStyle() );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
