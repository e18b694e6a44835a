package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class ProjectSet_reclassify extends AbstractProjectsTag {
	public ProjectSet_reclassify(Configuration config) {
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		// Iterates the projects from getReclassifyIterator on the context's project set, passing null
		// as the fallback iterator.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getContext().getProjects().getReclassifyIterator(), null);		
	}
}
