/*
 * Supplies ProjectTag with the project of the current item's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Item_TractionId_Project extends ProjectTag {
	protected final Project getProject(final Scope scope) {
		try {
			return scope.getCurrentItem().getTractionId().getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Null after a logged failure; ProjectTag receives no project in that case.
		return null;
	}
}
