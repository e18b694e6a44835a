/*
 * True when the latest object under the current journal request user's profile entry is historic
 * in the scope's context; false whenever the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Latest_Historic extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).isHistoric(scope.getContext());
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only through a catch.
		return false;
	}
}
