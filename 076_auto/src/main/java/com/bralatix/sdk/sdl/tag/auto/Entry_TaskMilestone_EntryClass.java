/*
 * Gives the entry class tag the entry class of the current entry's task milestone under the
 * current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

/**
 * class to represent Entry's current TaskMilestone object's entry_class method
 */
public final class Entry_TaskMilestone_EntryClass extends EntryClassTag {
	@Override
	protected final EntryClass getEntryClass(final Scope context) {
		try {
			return context.getCurrentEntry().getTaskMilestone(context.getCurrentJournalRequest()).getEntryClass();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(context, npe);
		} catch (RuntimeException re) {
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		// Null is returned after any logged exception, so the caller sees no entry class.
		return null;
	}
}
