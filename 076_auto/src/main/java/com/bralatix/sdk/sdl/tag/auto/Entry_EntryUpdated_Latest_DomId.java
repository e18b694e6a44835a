/*
 * Writes the getDomId value of the getLatest result, reached from the updated entry through the
 * scope's context. If getLatest yields null, the NullPointerException is logged and nothing is
 * written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_Latest_DomId extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getDomId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
