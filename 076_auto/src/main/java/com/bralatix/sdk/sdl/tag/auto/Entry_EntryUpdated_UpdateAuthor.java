/*
 * Supplies UserTag with the update author of the current entry's updated form, fetched with the
 * current journal request. getUser returns null when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * Returns the User object of the entry updated author
 */
public final class Entry_EntryUpdated_UpdateAuthor extends UserTag {
	
	// ======================================================
	// Protected Methods
	// ======================================================
	
	@Override
	protected final User getUser(Scope scope) {
		try {
			return scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getUpdateAuthor();
		}
		catch(NullPointerException e) {
			this.logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// This line is reached only after a caught exception, because otherwise the try block
		// returns directly.
		return null;
	}
	
}
