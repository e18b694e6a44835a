/*
 * Supplies ProjectTag with the project of the current reference's target original, or null if the
 * lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Reference_TargetId_Original_Project
extends ProjectTag {

	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getOriginal().
				getProject();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		// Both catches end here, so callers get null for a missing object.
		return		null;
	}
}
