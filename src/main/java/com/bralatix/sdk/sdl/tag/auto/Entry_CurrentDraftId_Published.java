/*
 * Answers whether the current entry's current draft id counts as published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Published extends BooleanTag
{
	public Entry_CurrentDraftId_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope currentScope) 
	{
		try
		{
			return
					currentScope
						.getCurrentEntry()
							.getCurrentDraftId()
							.isPublished
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Both catches log and fall through to here, so a missing entry or draft id, or any other
		// runtime error, makes the answer false instead of propagating.
		return false;
	}
}
