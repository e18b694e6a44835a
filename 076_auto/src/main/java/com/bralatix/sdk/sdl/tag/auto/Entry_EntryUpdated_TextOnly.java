/*
 * Answers whether the current entry's updated form, fetched with the current journal request, is
 * text-only. Any exception is logged and the answer falls back to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object is text-only
 */
public final class Entry_EntryUpdated_TextOnly extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).isTextOnly();
		}
		catch(NullPointerException e) {
			// This catch must stay before the RuntimeException catch, because RuntimeException is
			// its superclass and would otherwise make it unreachable, which does not compile.
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return return_value;
	}

}
