package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

final public class PageNameOperation_TractionId_Project extends AbstractProjectTag
{
	public PageNameOperation_TractionId_Project(Configuration configuration)
	{
		super(configuration);
	}

	final protected Project getProject(Scope scope)
	{
		// The fallback is null, so a failed lookup gives the inherited project tag a null project.
		return getObjectWithDefaultErrorHandling(scope, () ->
		{
			return scope.getCurrent(PageNameOperation.class)
				.getTractionId().getProject();
		}, null);
	}
}
