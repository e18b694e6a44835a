/*
 * Tests whether the current user is valid. A missing user is logged as a missing object, and the
 * tag then returns false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Valid extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().isValid();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
