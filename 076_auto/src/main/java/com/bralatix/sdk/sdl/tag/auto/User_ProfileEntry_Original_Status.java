/*
 * Writes the status of the original of the current user's profile entry. The scope's context is
 * passed twice: once to find the entry and once to compute the status.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Original_Status extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			// String.valueOf turns the status into text first; a null object reference would
			// become the text "null".
			write_if_not_null(out,
				String.valueOf(((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getOriginal().getStatus(((com.bralatix.sdk.sdl.Scope)s).getContext())));
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
