/*
 * Tests whether the original of the current.PageNameOperation variable's target is published in
 * the scope's context; failures give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_Published extends BooleanTag
{
	public PageNameOperation_TargetId_Original_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isPublished(scope.getContext());
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			return false;
		}
		catch(RuntimeException t)
		{
			// Logging comes before the return, so the cause of a false answer is recorded.
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return false;
		}
	}
}
