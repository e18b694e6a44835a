/*
 * Writes the entry style of the current entry's updated form for the current journal request. A
 * null value is passed to write_if_not_null, and thrown runtime errors are logged, not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_EntryStyle extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getEntryStyle());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
