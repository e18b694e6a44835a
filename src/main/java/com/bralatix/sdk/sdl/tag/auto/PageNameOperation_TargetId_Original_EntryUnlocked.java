/*
 * Reports whether the target's original, reached via the current.PageNameOperation variable, has
 * an unlocked entry in the scope's context; failures read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Original_EntryUnlocked extends BooleanTag
{
	public PageNameOperation_TargetId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope)
	{
		try
		{
			// isEntryUnlocked is asked directly rather than negating isEntryLocked, so when the
			// chain fails this tag and the locked tag both answer false.
			return scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class).getTargetId().getOriginal().isEntryUnlocked(scope.getContext());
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
