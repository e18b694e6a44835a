/*
 * Evaluates to whether the current entry's goal, for the current journal request, has references.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_References extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).hasReferences();
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			// Any other runtime failure is logged as unexpected; the NullPointerException handler
			// must stay first, since Java rejects a subclass catch placed after its superclass.
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
