/*
 * Answers isEntryUnlocked for the entry reached by current.PageName, then getTractionId, then
 * getLatest, with each context-taking call given scope.getContext().
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns TRUE if PageName.getTractionId().getLatest().isEntryUnlocked() returns true
 */
public final class PageName_TractionId_Latest_EntryUnlocked extends BooleanTag {
	public PageName_TractionId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(Scope scope) {
		try {
			return scope
					.getVariable("current.PageName", PageName.class)
					.getTractionId()
					.getLatest(scope.getContext())
					.isEntryUnlocked(scope.getContext());
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a caught exception, because the try block returns directly, so a
		// failed lookup reads as false.
		return false;
	}

}
