/*
 * Writes, as text from String.valueOf, the getEntryUpdated value of the updated entry already
 * fetched for the current journal request, so the same getter name is applied twice in a row.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_EntryUpdated extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,String.valueOf(scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getEntryUpdated()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
