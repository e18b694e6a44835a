/*
 * Evaluates whether the original of the current.PageNameOperation variable's target is current in
 * the scope's context; any RuntimeException yields false after a warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_Current extends BooleanTag
{
	public PageNameOperation_TargetId_Original_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The chain is dereferenced without null checks, so a null at any step is handled by
			// the catch below.
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isCurrent(scope.getContext());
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
