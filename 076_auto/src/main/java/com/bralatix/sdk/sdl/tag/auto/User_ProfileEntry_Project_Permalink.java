/*
 * Writes the project permalink of the current user's profile entry, built with the scope's current
 * URL generator. The entry itself is resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Project_Permalink extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getProject().getPermalink(((com.bralatix.sdk.sdl.Scope)s).getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// A null user, entry, project or URL generator inside the call chain ends up here.
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
