package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class ProjectSet_comment extends AbstractProjectsTag {
	public ProjectSet_comment(Configuration config) {
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		// Unlike its sibling sets this one needs a current entry, since its containing project is
		// passed to getCommentOnIterator.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getContext().getProjects().getCommentOnIterator(scope.getCurrentEntry().getContainingProject()), null);
	}
}
