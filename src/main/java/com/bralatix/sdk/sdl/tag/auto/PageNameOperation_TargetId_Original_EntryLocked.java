/*
 * Reports whether the target's original for the current.PageNameOperation variable has a locked
 * entry in the scope's context, answering false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_EntryLocked extends BooleanTag
{
	public PageNameOperation_TargetId_Original_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isEntryLocked(scope.getContext());
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			return false;
		}
		catch(RuntimeException t)
		{
			// Errors other than NullPointerException, for example an IllegalStateException thrown
			// inside the chain, get the generic warning text and also read as false.
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return false;
		}
	}
}
