/*
 * Boolean SDL tag returning isVisible for the latest entry reached from current.PageName through
 * getTractionId, or false if any step throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isVisible() returns true
 */
public final class PageName_TractionId_Latest_Visible extends BooleanTag {
	public PageName_TractionId_Latest_Visible(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isVisible(scope.getContext());
		} catch (NullPointerException ne) {
			// A null variable, traction id or entry makes the chain throw, and this catch logs it
			// as a missing object.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
