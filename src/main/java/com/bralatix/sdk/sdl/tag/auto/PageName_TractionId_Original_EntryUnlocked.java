/*
 * Reports isEntryUnlocked for the original entry reached via current.PageName and getTractionId;
 * logged failures read as false, so a false result does not tell a failed lookup from a genuine
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getOriginal().isEntryUnlocked() returns true
 */
public final class PageName_TractionId_Original_EntryUnlocked extends BooleanTag {
	public PageName_TractionId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getOriginal()
					.isEntryUnlocked(scope.getContext());
		} catch (NullPointerException ne) {
			// Raised when getVariable, getTractionId or getOriginal returns null, since none is
			// checked before use.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
