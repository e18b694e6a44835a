/*
 * Writes the getFqid value of the getLatest result, reached from the updated entry via the scope's
 * context and converted to text by String.valueOf. Failures in the chain are logged, not rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_Latest_Fqid extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,String.valueOf(scope.getCurrentEntry().getEntryUpdated().getLatest(scope.getContext()).getFqid()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
