/*
 * Boolean SDL tag returning isPublished for the latest entry of current.PageName's traction id,
 * with false as the answer whenever the chain throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isPublished() returns true
 */
public final class PageName_TractionId_Latest_Published extends BooleanTag {
	public PageName_TractionId_Latest_Published(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isPublished(scope.getContext());
		} catch (NullPointerException ne) {
			// Covers a null from getVariable, getTractionId or getLatest, since each is
			// dereferenced without a check.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
