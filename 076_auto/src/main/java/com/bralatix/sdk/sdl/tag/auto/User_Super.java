/*
 * Tests the current user's isSuper flag. If the user is missing or the call throws, the failure is
 * logged and false is returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Super extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().isSuper();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
