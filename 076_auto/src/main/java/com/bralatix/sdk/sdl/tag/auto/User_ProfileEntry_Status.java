/*
 * Writes the status of the current user's profile entry as text. The scope's context is used both
 * for the entry lookup and for getStatus.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Status extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				String.valueOf(((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getStatus(((com.bralatix.sdk.sdl.Scope)s).getContext())));
		} catch (NullPointerException e) {
			// A null step anywhere in the chain is logged here, and nothing is written.
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
