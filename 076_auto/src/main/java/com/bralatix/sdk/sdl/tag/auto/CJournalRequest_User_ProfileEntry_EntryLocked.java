/*
 * Answers a template condition with the entry-locked flag of the current journal request user's
 * profile entry, called with the scope's context; any failure along the chain yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_EntryLocked extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.isEntryLocked(scope.getContext());
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return false;
	}
}
