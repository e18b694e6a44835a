/*
 * Tests the current entry's isCurrentPublished flag, a check that takes no context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublished extends BooleanTag
{
	public final boolean isTrue(Scope currentScope) 
	{
		try
		{
			return
					currentScope
						.getCurrentEntry()
							.isCurrentPublished();
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Only a missing entry or another runtime failure reaches this line, and it gives false.
		return false;
	}
}
