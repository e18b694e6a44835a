/*
 * Condition tag that is true when the current journal request user's profile entry is hidden for
 * the scope's context, and false when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Hidden extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.isHidden(scope.getContext());
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Fallback for both catch branches.
		return false;
	}
}
