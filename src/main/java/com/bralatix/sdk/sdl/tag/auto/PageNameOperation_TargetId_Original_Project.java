/*
 * Supplies AbstractProjectTag with the project of the original of the current.PageNameOperation
 * variable's target, returning null when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class PageNameOperation_TargetId_Original_Project extends AbstractProjectTag
{
	public PageNameOperation_TargetId_Original_Project(Configuration configuration) {
		super(configuration);
	}

	/**
	 * Both failure paths log first and then return null, so callers get null both for a missing
	 * object and for an unexpected error.
	 */
	protected final Project getProject(Scope scope)
	{
		try
		{
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().getProject();
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			return null;
		}
		catch(RuntimeException t)
		{
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return null;
		}
	}
}
