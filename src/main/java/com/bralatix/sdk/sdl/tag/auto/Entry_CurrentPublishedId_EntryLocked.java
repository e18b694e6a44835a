/*
 * Answers whether the current entry's current published id reports the entry as locked in the
 * scope's context. A failed lookup yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_EntryLocked extends BooleanTag
{
	public Entry_CurrentPublishedId_EntryLocked(Configuration configuration) {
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
							.isEntryLocked
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Both a NullPointerException from a missing entry or published id and any other runtime
		// error end here after logging.
		return false;
	}
}
