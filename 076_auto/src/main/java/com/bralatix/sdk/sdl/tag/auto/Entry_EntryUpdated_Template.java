/*
 * Answers whether the current entry's updated form, fetched with the current journal request, is a
 * template, for use as an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object is a template
 */
public final class Entry_EntryUpdated_Template extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		// Starts as false, so any exception in the chain makes the condition false after logging.
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isTemplate();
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
