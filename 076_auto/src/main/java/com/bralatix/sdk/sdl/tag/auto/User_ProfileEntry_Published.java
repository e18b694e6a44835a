/*
 * Tests whether the current user's profile entry is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Published extends com.bralatix.sdk.sdl.BooleanTag {
	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
					.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).isPublished(((com.bralatix.sdk.sdl.Scope)s).getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		// This is reached only after a caught exception, so a failed lookup is treated as
		// unpublished.
		return false;
	}
}
