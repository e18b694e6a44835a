/*
 * Outputs the type of the latest object under the current journal request user's profile entry,
 * converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Latest_Type extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).getType()));
		}
		catch (NullPointerException npe)
		{
			// Missing links in the chain are logged here and nothing is written.
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
