/*
 * Writes the entry type of the updated entry for the current journal request, first turned into
 * text with String.valueOf. A null link in the chain logs a missing-object warning and writes
 * nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_EntryType extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,String.valueOf(scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getEntryType()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
