/*
 * Boolean SDL tag that follows current.PageName to its traction id and then getOriginal, not
 * getLatest, returning isCurrent on that entry or false on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getOriginal().isCurrent() returns true
 */
public final class PageName_TractionId_Original_Current extends BooleanTag {
	public PageName_TractionId_Original_Current(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			// getOriginal takes no context argument; only isCurrent receives scope.getContext().
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getOriginal()
					.isCurrent(scope.getContext());
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only when a catch ran, since the try returns on success.
		return false;
	}

}
