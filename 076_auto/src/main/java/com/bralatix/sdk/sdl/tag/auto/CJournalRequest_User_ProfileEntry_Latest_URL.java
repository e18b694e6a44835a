/*
 * Writes the URL of the latest object under the current journal request user's profile entry,
 * built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Latest_URL extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// The URL string is written unconverted, so write_if_not_null sees a null result
			// directly.
			write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
