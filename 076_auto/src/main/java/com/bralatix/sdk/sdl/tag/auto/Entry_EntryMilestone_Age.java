/*
 * Writes the age of the current entry's milestone, for the current journal request, to the output
 * as text via String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryMilestone_Age extends Tag
{
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		try
		{
			// The age is computed with the scope's context, which is passed along with the journal
			// request taken from the same scope.
			this.write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryMilestone(scope.getCurrentJournalRequest()).getAge(scope.getContext())));
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
