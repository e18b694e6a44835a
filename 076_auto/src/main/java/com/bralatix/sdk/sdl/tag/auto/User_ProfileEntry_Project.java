/*
 * Supplies ProjectTag with the project of the current user's profile entry. After any caught
 * runtime exception it logs the failure and returns null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_ProfileEntry_Project extends com.bralatix.sdk.sdl.tag.ProjectTag {
	protected final com.bralatix.sdk.Project getProject(com.bralatix.sdk.sdl.Scope s) {
		try {
			return ((com.bralatix.sdk.sdl.Scope)s).getCurrentUser()
					.getProfileEntry(((com.bralatix.sdk.sdl.Scope)s).getContext()).getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
