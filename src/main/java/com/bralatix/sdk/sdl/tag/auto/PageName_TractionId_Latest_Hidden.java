/*
 * Boolean SDL tag returning the isHidden flag of the latest entry reached from current.PageName
 * through getTractionId; failures are logged and count as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isHidden() returns true
 */
public final class PageName_TractionId_Latest_Hidden extends BooleanTag {
	public PageName_TractionId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isHidden(scope.getContext());
		} catch (NullPointerException ne) {
			// A NullPointerException from any null step is logged as a missing object rather than
			// as a generic evaluation error.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
