/*
 * Supplies the projects for a project select tag from the author iterator of the context's project
 * set; SelectProject renders them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

public final class Select_VisibleProjects_post extends SelectProject
{
	public Select_VisibleProjects_post(Configuration config)
	{
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope)
	{
		// The helper receives this lookup as a lambda and null as its last argument.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getContext().getProjects().getAuthorIterator();
		}, null);
	}
}
