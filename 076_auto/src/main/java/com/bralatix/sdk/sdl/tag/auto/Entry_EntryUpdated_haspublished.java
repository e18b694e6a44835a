/*
 * Answers whether the current entry's updated form, fetched with the current journal request, has
 * been published, as a boolean SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object has been published
 */
public final class Entry_EntryUpdated_haspublished extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasPublished();
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// False here means either not published or a logged exception; callers cannot tell the two
		// apart.
		return return_value;
	}

}
