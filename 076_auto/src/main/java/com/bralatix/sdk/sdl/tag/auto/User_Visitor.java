/*
 * Tests whether the current user is a visitor. Runtime failures are logged, and they make the
 * result false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Visitor extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().isVisitor();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
