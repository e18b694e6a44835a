/*
 * Answers whether the current entry's current published id reports the entry as unlocked in the
 * scope's context. A failed lookup yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_EntryUnlocked extends BooleanTag
{
	public Entry_CurrentPublishedId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope currentScope) 
	{
		try
		{
			return
					currentScope
						.getCurrentEntry()
							.getCurrentPublishedId()
							.isEntryUnlocked
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Reached after either catch, so a failed lookup answers false here just as it does for
		// the locked check. When the lookup fails, the two answers are therefore not opposites.
		return false;
	}
}
