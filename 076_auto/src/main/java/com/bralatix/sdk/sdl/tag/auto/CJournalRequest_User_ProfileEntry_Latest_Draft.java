/*
 * Boolean template tag: true when the latest object of the current journal request user's profile
 * entry is a draft for the scope's context, false if the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Latest_Draft extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).isDraft(scope.getContext());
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
