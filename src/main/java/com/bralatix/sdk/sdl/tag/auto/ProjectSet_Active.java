/*
 * Supplies a project-set tag whose iterator walks the context's active visible projects,
 * overriding only getProjectIterator from AbstractProjectsTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class ProjectSet_Active extends AbstractProjectsTag {
	public ProjectSet_Active(Configuration config) {
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		// The lookup sits in a lambda, so the helper decides when it runs; null is its last
		// argument.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getContext().getProjects().getActiveVisibleIterator(), null);
	}
}
