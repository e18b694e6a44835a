/*
 * Returns isDraft for the entry that getOriginal yields from current.PageName's traction id; any
 * runtime exception, null links included, makes the answer false after logging.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getOriginal().isDraft() returns true
 */
public final class PageName_TractionId_Original_Draft extends BooleanTag {
	public PageName_TractionId_Original_Draft(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getOriginal()
					.isDraft(scope.getContext());
		} catch (NullPointerException ne) {
			// NullPointerException is a RuntimeException, so this catch must come first for the
			// missing-object message to be used.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
