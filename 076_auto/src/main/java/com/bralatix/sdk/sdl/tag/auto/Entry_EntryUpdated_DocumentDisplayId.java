/*
 * Writes the document display id of the updated entry fetched for the current journal request. A
 * null result is passed to write_if_not_null, and any other runtime error is logged instead of
 * propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_DocumentDisplayId extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,scope.getCurrentEntry().getEntryUpdated(scope.getCurrentJournalRequest()).getDocumentDisplayId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
