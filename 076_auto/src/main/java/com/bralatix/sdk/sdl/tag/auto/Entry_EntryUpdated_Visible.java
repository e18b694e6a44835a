/*
 * Answers whether the current entry's updated form is visible in the scope's context. The answer
 * falls back to false when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object is visible
 */
public final class Entry_EntryUpdated_Visible extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			// The updated form is fetched without the journal request, and visibility is judged
			// against scope.getContext().
			return_value = scope.getCurrentEntry().getEntryUpdated().isVisible(scope.getContext());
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
