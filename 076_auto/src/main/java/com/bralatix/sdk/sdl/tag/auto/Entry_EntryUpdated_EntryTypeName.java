/*
 * Writes the entry type name of the current entry's updated form for the current journal request.
 * A NullPointerException is logged as a missing object, and other runtime errors are logged as
 * unexpected.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_EntryTypeName extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getEntryTypeName());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
