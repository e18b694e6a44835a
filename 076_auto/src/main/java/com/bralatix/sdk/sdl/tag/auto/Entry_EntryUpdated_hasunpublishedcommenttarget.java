/*
 * Answers whether the current entry's updated form, fetched with the current journal request, has
 * an unpublished comment target. The answer is false whenever the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to <b>true</b> if the object has an unpublished comment target
 */
public final class Entry_EntryUpdated_hasunpublishedcommenttarget extends BooleanTag {
	
	// ======================================================
	// Public Methods
	// ======================================================
	
	@Override
	public final boolean isTrue(Scope scope) {
		boolean return_value = false;
		try {
			// Any RuntimeException from this chain is caught below, so none escapes isTrue.
			return_value = scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).hasUnpublishedCommentTarget();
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
