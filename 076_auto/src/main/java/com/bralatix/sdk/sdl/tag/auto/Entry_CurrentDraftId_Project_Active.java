/*
 * Tests whether the project of the current entry's current draft id is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Project_Active extends BooleanTag
{
	public final boolean isTrue(Scope currentScope) 
	{
		try { return currentScope.getCurrentEntry().getCurrentDraftId().getProject().isActive(); }
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Any failure in the chain, including a missing project, yields false here.
		return false;
	}
}
