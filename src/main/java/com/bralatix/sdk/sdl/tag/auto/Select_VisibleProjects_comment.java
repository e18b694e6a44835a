/*
 * Supplies the projects for a project select tag from the comment-on iterator, keyed on the
 * project containing the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

public final class Select_VisibleProjects_comment extends SelectProject
{
	public Select_VisibleProjects_comment(Configuration config)
	{
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope)
	{
		// The result depends on which entry is current in the scope when the tag is evaluated;
		// null is the helper's last argument.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getContext().getProjects().getCommentOnIterator(scope.getCurrentEntry().getContainingProject());
		}, null);
	}
}
