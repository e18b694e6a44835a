/*
 * Evaluates to whether the current entry's goal, looked up for the scope's current journal
 * request, is published.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_Published extends BooleanTag
{
	public final boolean isTrue(final Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).isPublished();
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only after one of the handlers has logged a failure, so a failed lookup reads as
		// false.
		return false;
	}
}
