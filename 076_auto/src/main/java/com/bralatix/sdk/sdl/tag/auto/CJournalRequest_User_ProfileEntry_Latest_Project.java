/*
 * Supplies ProjectTag with the project of the latest object under the current journal request
 * user's profile entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class CJournalRequest_User_ProfileEntry_Latest_Project extends ProjectTag
{
	protected final Project getProject(Scope scope)
	{
		try
		{
			return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).getProject();
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// Null after any caught exception, as well as whenever getProject itself returns null.
		return null;
	}
}
