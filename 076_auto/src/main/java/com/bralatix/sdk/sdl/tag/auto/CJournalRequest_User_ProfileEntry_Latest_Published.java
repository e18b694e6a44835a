/*
 * Condition that is true when the latest object of the current journal request user's profile
 * entry is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Latest_Published extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).isPublished(scope.getContext());
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Any caught failure leaves the result false.
		return false;
	}
}
