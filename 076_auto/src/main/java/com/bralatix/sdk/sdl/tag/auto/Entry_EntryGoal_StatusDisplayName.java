/*
 * Writes the status display name of the current entry's goal, for the current journal request, to
 * the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_StatusDisplayName extends Tag
{
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		try
		{
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getStatusDisplayName());
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			// Other runtime failures are logged as unexpected; like a missing object, they leave
			// the output untouched for this tag.
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
