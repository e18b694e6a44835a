/*
 * Writes the section id of the latest object under the current journal request user's profile
 * entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Latest_SectionId extends Tag
{
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// No String.valueOf here, so a null section id reaches write_if_not_null as null.
			write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext())
					.getLatest(scope.getContext()).getSectionId());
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
