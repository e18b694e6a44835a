/*
 * Hands ProjectTag the project of the current entry's original-id object, one step shorter than
 * the chain that goes through getOriginal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Auto generated
 */
public final class Entry_OriginalId_Project extends ProjectTag {

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.ProjectTag#getProject(com.bralatix.sdk.sdl.Scope)
	 */
	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentEntry().getOriginalId().getProject();
		} catch (NullPointerException npe) {
			logMissingObjectWarning(scope, npe);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Null is the fallback after either catch branch has logged the failure.
		return null;
	}
}
