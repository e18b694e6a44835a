/*
 * Tests whether the current user is the requesting user for the scope's context. A null or failed
 * lookup is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_RequestingUser extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().isRequestingUser(((com.bralatix.sdk.sdl.Scope)s).getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
