/*
 * Supplies the update author of the current entry's goal, resolved for the current journal
 * request, to the user tag base.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final
class Entry_EntryGoal_UpdateAuthor extends UserTag
{
	protected final User getUser(final Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getUpdateAuthor();
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Null is returned only after one of the handlers has logged the failure.
		return null;
	}
}
