/*
 * Writes the start page from the current user's preferences, which are fetched with the scope's
 * context. A missing user or preferences object is logged as a missing object.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_preferences_StartPage extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getUserPreferences(((com.bralatix.sdk.sdl.Scope)s).getContext()).getStartPage());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
