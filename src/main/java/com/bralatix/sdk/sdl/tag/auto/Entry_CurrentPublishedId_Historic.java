/*
 * Answers whether the current entry's current published id is historic in the scope's context,
 * treating any failed lookup as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Historic extends BooleanTag
{
	public Entry_CurrentPublishedId_Historic(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope currentScope) 
	{
		// The NullPointerException catch must come before the RuntimeException catch, since Java
		// rejects a catch for a subclass placed after its superclass.
		try
		{
			return
					currentScope
						.getCurrentEntry()
							.getCurrentPublishedId()
							.isHistoric
							(
								currentScope.getContext()
							);
		}
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		return false;
	}
}
