/*
 * Supplies the project of the original behind the current entry's label name traction id to the
 * ProjectTag base, or null after logging a failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Entry_LabelName_TractionId_Original_Project extends ProjectTag {

	@Override
	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Null is returned only after one of the catches has logged the failure.
		return null;
	}

}
