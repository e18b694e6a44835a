/*
 * Gives AbstractProjectTag the current project's default project for comments, resolved for the
 * scope's context. It is fetched through the error-handling helper, with null as its default
 * value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Project_moderationproject extends AbstractProjectTag {
	public Project_moderationproject(Configuration config) {
		super(config);
	}

	@Override
	protected Project getProject(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().getDefaultProjectForComments(scope.getContext()), null);
	}
}
