/*
 * Writes the status of the current entry's goal, for the current journal request, to the output
 * after converting it with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_Status extends Tag
{
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		try
		{
			this.write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getStatus()));
		}
		catch(NullPointerException npe)
		{
			// Any failure in the chain is logged and the tag writes nothing, so evaluation of the
			// surrounding template can go on.
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
