/*
 * Answers whether the current entry's updated form, fetched with the current journal request, has
 * thread activity, as a boolean SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object has any thread activity
 */
public final class Entry_EntryUpdated_ThreadActivity extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasThreadActivity();
		}
		catch(NullPointerException e) {
			// For example, with no current entry the first call throws NullPointerException, a
			// warning is logged and false is returned.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return return_value;
	}

}
