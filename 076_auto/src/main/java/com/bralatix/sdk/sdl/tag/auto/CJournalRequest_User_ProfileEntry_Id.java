/*
 * Outputs the id of the current journal request user's profile entry as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Id extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getId()));
		}
		catch (NullPointerException npe)
		{
			// A null journal request, user or profile entry ends here with a logged warning and no
			// output.
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
