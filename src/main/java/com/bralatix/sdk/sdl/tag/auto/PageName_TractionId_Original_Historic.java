/*
 * Boolean SDL tag returning isHistoric on the getOriginal entry of current.PageName's traction id;
 * exceptions are logged and turned into false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getOriginal().isHistoric() returns true
 */
public final class PageName_TractionId_Original_Historic extends BooleanTag {
	public PageName_TractionId_Original_Historic(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getOriginal()
					.isHistoric(scope.getContext());
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// The try block returns on success, so this line runs only after one of the catches.
		return false;
	}

}
