package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class ProjectSet_post extends AbstractProjectsTag {
	public ProjectSet_post(Configuration config) {
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		// Iterates the projects from getAuthorIterator on the context's project set, with null as the
		// fallback.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getContext().getProjects().getAuthorIterator(), null);
	}
}
