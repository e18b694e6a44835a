/*
 * Writes the URL of the current user's profile entry. The URL is built with the scope's current
 * URL generator, and the entry is found through the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_URL extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getURL(((com.bralatix.sdk.sdl.Scope)s).getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// A null user, entry or generator-dependent step ends up here.
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
