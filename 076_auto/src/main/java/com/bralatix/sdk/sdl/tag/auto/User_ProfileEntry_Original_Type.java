/*
 * Writes the type of the original of the current user's profile entry as text via String.valueOf.
 * Runtime exceptions are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Original_Type extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				String.valueOf(((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getOriginal().getType()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			// IOException is not a RuntimeException, so a write failure still escapes eval as
			// declared.
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
