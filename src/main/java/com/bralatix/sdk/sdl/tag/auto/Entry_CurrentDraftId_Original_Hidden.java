/*
 * Tests isHidden, in the scope's context, on the original object of the current entry's draft id,
 * answering false if the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_Hidden extends BooleanTag {
	public Entry_CurrentDraftId_Original_Hidden(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a logged catch.
		return false;
	}
}
