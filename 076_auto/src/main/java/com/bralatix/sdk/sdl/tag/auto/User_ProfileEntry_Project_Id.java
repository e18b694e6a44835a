/*
 * Writes the id of the project of the current user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Project_Id extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			// String.valueOf converts the id to text before writing; a null object reference would
			// become the text "null".
			write_if_not_null(out,
				String.valueOf(((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getProject().getId()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
