/*
 * Tests whether the project of the current user's profile entry is active. A missing user, entry
 * or project is logged, and the tag then evaluates to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Project_Active extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
					.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getProject().isActive();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
