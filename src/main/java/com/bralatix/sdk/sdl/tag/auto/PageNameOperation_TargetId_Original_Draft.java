/*
 * Tests whether the target's original, reached through the current.PageNameOperation variable, is
 * a draft in the scope's context; failures return false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_Draft extends BooleanTag
{
	public PageNameOperation_TargetId_Original_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isDraft(scope.getContext());
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			// This false cannot be told apart from a genuine non-draft answer; only the logged
			// warning shows the difference.
			return false;
		}
		catch(RuntimeException t)
		{
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return false;
		}
	}
}
