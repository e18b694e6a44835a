/*
 * Supplies the projects for a project select tag from the author-by-email iterator of the
 * context's project set; SelectProject renders them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

public final class Select_VisibleProjects_postbyemail extends SelectProject
{
	public Select_VisibleProjects_postbyemail(Configuration config)
	{
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope)
	{
		// The lookup is passed as a lambda, so the inherited helper runs it; null is its last
		// argument.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getContext().getProjects().getAuthorByEmailIterator();
		}, null);
	}
}
