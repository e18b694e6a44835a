/*
 * Writes the section id of the original of the current user's profile entry, found through the
 * scope's context. A NullPointerException anywhere in that chain is logged as a missing object.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Original_SectionId extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
						.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getOriginal().getSectionId());
		} catch (NullPointerException e) {
			// Any null step in the chain lands here, so the tag writes nothing and the page keeps
			// rendering.
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
