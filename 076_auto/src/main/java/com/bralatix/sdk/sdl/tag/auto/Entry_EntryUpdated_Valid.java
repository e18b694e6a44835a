/*
 * Answers whether the current entry's updated form, fetched with the current journal request, is
 * valid. A thrown exception is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object is valid
 */
public final class Entry_EntryUpdated_Valid extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isValid();
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			// Runtime exceptions other than NullPointerException are logged with a generic
			// message.
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return return_value;
	}

}
