package com.bralatix.sdk.sdl.tag.auto;

/**
 * The entry type of the task goal of the current entry (SDL Tag: <code>entry:task-goal:entry-type</code>).
 */
public final class Entry_TaskGoal_EntryType extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// String.valueOf never yields null here, so write_if_not_null always prints once the
			// lookup chain resolves to a value.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getEntryType() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
