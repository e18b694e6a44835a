/*
 * Boolean SDL tag reading isEntryLocked on the original entry of the current.PageName traction id,
 * with scope.getContext() passed only to the final check, and false on any caught failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getOriginal().isEntryLocked() returns true
 */
public final class PageName_TractionId_Original_EntryLocked extends BooleanTag {
	public PageName_TractionId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getOriginal()
					.isEntryLocked(scope.getContext());
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			// Other unchecked exceptions get the generic evaluation-error warning rather than the
			// missing-object one.
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
