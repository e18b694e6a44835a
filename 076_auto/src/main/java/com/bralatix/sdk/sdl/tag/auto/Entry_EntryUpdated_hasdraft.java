/*
 * Answers whether the current entry's updated form, fetched with the current journal request, has
 * a draft. The answer defaults to false when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object has a draft
 */
public final class Entry_EntryUpdated_hasdraft extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasDraft();
		}
		catch(NullPointerException e) {
			// NullPointerException is caught first because the RuntimeException clause, its
			// superclass, would otherwise make this catch unreachable.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return return_value;
	}

}
