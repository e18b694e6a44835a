/*
 * Answers whether the current entry's current published id is current in the scope's context,
 * treating any failed lookup as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Current extends BooleanTag
{
	public Entry_CurrentPublishedId_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope currentScope) 
	{
		// A null entry or published id raises a NullPointerException that goes to
		// logMissingObjectWarning before the method falls through to false.
		try
		{
			return
					currentScope
						.getCurrentEntry()
							.getCurrentPublishedId()
							.isCurrent
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		return false;
	}
}
