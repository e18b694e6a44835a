/*
 * Evaluates isHistoric on the latest entry of the current.PageName traction id, passing
 * scope.getContext() to both getLatest and isHistoric, and falls back to false on error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isHistoric() returns true
 */
public final class PageName_TractionId_Latest_Historic extends BooleanTag {
	public PageName_TractionId_Latest_Historic(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isHistoric(scope.getContext());
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			// Any other unchecked failure, such as one thrown inside getLatest, is logged with the
			// generic message.
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
