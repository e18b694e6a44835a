/*
 * Writes the trackback URL of the current entry's goal to the output, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_TrackbackUrl extends Tag
{
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		try
		{
			// The journal request and the URL generator both come from the same scope; a null
			// anywhere in this chain is handled as a missing object.
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getTrackbackUrl(scope.getCurrentUrlGenerator()));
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
