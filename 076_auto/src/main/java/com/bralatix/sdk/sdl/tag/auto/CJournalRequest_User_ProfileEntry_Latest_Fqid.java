/*
 * Prints the fqid of the latest object for the current journal request user's profile entry, as
 * text from String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Latest_Fqid extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).getFqid()));
		}
		catch (NullPointerException npe)
		{
			logMissingObjectWarning(scope, npe);
		}
		catch (RuntimeException re)
		{
			// Runtime failures other than a null get a generic warning instead; the output is left
			// as it was.
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
