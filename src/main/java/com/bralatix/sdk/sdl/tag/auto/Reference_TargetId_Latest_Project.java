/*
 * Supplies AbstractProjectTag with the project of the target id's latest object for the current
 * reference.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Reference_TargetId_Latest_Project extends AbstractProjectTag {
	public
	Reference_TargetId_Latest_Project(Configuration configuration) {
		super(configuration);
	}

	protected final Project getProject(Scope scope) {
		try {
			Project result = scope.getCurrentReference().getTargetId().getLatest(scope.getContext()).getProject();
			return result;
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// After any logged failure the base class receives null instead of a project.
		return (null);
	}
}
