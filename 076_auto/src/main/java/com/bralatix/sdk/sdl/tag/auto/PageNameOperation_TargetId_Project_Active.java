/*
 * Tests whether the project of the current PageNameOperation's target is active. isActive takes no
 * context, and runtime exceptions produce false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Project_Active extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null project throws here and is caught below, so the tag is false instead of
			// failing.
			return ((com.bralatix.sdk.PageNameOperation)scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class)).getTargetId().getProject().isActive();
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			return false;
		}
		catch(RuntimeException t)
		{
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return false;
		}
	}
}
