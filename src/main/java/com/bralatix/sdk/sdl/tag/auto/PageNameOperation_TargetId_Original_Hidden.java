/*
 * Tests whether the original of the current.PageNameOperation variable's target is hidden in the
 * scope's context, answering false when evaluation throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_Hidden extends BooleanTag
{
	public PageNameOperation_TargetId_Original_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		// Each call walks the full chain again from the scope variable; the class has no fields,
		// so nothing is cached between evaluations.
		try
		{
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isHidden(scope.getContext());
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
