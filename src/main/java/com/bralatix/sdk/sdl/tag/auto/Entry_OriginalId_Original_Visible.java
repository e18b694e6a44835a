/*
 * Tells whether the original linked from the current entry's OriginalId is visible in the scope's
 * context. BooleanTag callers get false when this cannot be decided.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Original_Visible extends BooleanTag {
	public Entry_OriginalId_Original_Visible(Configuration configuration) {
		super(configuration);
	}


	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().getOriginal().isVisible(scope.getContext());
		} catch (NullPointerException npe) {
			// Logged as a missing object; control then falls through to the false return below.
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
