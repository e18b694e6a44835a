/*
 * Writes the current user's URL, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_Url extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser().getUrl(((com.bralatix.sdk.sdl.Scope)s).getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			// A null current user or generator-related null ends up here, and nothing is written.
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
