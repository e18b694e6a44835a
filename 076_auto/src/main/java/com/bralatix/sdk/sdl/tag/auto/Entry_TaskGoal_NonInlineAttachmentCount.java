package com.bralatix.sdk.sdl.tag.auto;

/**
 * The non-inline attachment count of the task goal of the current entry (SDL Tag: <code>entry:task-goal:non-inline-attachment-count</code>).
 */
public final class Entry_TaskGoal_NonInlineAttachmentCount extends com.bralatix.sdk.sdl.Tag {

	public final void eval( final com.bralatix.sdk.sdl.Scope scope_, final java.io.PrintWriter out_ ) throws java.io.IOException {
		try {
			// Because String.valueOf never returns null, write_if_not_null here suppresses
			// nothing; an empty result means an exception was logged.
			write_if_not_null( out_, String.valueOf( scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getNonInlineAttachmentCount() ) );
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
		}
	}

}
