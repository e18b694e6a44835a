/*
 * Supplies AbstractProjectTag with the project of the traction id reached from the current entry's
 * label name, and returns null after logging when that lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_LabelName_TractionId_Project extends AbstractProjectTag {
	public Entry_LabelName_TractionId_Project(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected final Project getProject(Scope scope) {
		try {
			return scope.getCurrentEntry().getLabelName().getTractionId().getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// Returned only after a caught exception has been logged.
		return null;
	}

}
