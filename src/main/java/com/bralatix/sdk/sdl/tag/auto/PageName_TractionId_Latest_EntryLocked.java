/*
 * Boolean SDL tag that looks up current.PageName in the scope and follows getTractionId and
 * getLatest to the isEntryLocked flag, returning false when any step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isEntryLocked() returns true
 */
public final class PageName_TractionId_Latest_EntryLocked extends BooleanTag {
	public PageName_TractionId_Latest_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isEntryLocked(scope.getContext());
		} catch (NullPointerException ne) {
			// A null anywhere in the chain lands here, and this catch must stay above the
			// RuntimeException one because NullPointerException is its subclass.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}

}
