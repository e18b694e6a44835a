package com.bralatix.sdk.sdl.tag.auto;

/**
 * The entry class of the task goal of the current entry (SDL Tag: <code>entry:task-goal:entry-class</code>).
 */
public final class Entry_TaskGoal_EntryClass extends com.bralatix.sdk.sdl.tag.EntryClassTag {

	/**
	 * A null current entry or task goal surfaces as a NullPointerException; it is logged as a
	 * missing object and the tag gets null.
	 */
	protected final com.bralatix.sdk.EntryClass getEntryClass( final com.bralatix.sdk.sdl.Scope scope_ ) {
		try {
		return (com.bralatix.sdk.EntryClass)scope_.getCurrentEntry().getTaskGoal( scope_.getCurrentJournalRequest() ).getEntryClass();
		} catch ( NullPointerException npe ) {
			logMissingObjectWarning( scope_, npe );
			return null;
		} catch ( RuntimeException rte ) {
			logWarning( scope_, rte, "Unexpected SDL tag evaluation error" );
			return null;
		}
	}

}
