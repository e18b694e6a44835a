/*
 * Writes the display name of the project linked to the current user's profile entry. The entry is
 * looked up with the scope's context, and exceptions are logged instead of propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Project_DisplayName extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getProject().getDisplayName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
