/*
 * Answers whether the original reached through the current entry's current draft id is visible in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Original_Visible extends BooleanTag
{
	public Entry_CurrentDraftId_Original_Visible(Configuration configuration) {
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
							.getOriginal()
							.isVisible
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// This line is reached only after one of the catches has logged a failure, so a missing
		// entry, draft id or original reads as false.
		return false;
	}
}
