/*
 * Answers whether the current entry's updated form, fetched with the current journal request, has
 * updates, as a boolean SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the entry updated has updates
 */
public final class Entry_EntryUpdated_Updates extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			// If any call here throws, return_value keeps its initial false and the tag reads as
			// false.
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasUpdates();
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return return_value;
	}

}
