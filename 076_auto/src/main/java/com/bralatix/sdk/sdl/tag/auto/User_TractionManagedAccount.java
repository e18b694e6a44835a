/*
 * Tests the current user's isTractionManagedAccount flag. A missing user or a runtime error is
 * logged and makes the tag false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_TractionManagedAccount extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().isTractionManagedAccount();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
