/*
 * Supplies ProjectTag with the project of the current reference's target id, not of its original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Reference_TargetId_Project
extends ProjectTag {

	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentReference().getTargetId().getProject();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e,		"Unexpected SDL tag evaluation error");
		}
		// Null is returned after either catch, for example when the reference or the target id is
		// null.
		return		null;
	}
}
