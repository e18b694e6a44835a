package com.bralatix.sdk.sdl.tag.auto;

/**
 * The entry type name of the task goal of the current entry (SDL Tag: <code>entry:task-goal:entry-type-name</code>).
 */
public final class Entry_TaskGoal_EntryTypeName extends com.bralatix.sdk.sdl.Tag {

	/**
	 * Any null link in the entry-to-task-goal chain writes nothing and logs a missing-object
	 * warning rather than failing evaluation.
	 */
	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			write_if_not_null( out_, scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getEntryTypeName() );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
