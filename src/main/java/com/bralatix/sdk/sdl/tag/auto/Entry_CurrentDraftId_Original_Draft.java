/*
 * Answers isDraft, in the scope's context, for the object getOriginal returns from the current
 * entry's draft id, and false when that lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_Draft extends BooleanTag {
	public Entry_CurrentDraftId_Original_Draft(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().isDraft(scope.getContext());
		} catch (NullPointerException e) {
			// Logged, then control falls through to return false.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
