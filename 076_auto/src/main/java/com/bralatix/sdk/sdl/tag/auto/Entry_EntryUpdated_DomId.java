/*
 * Writes the getDomId value of the current entry's updated form, which here is fetched without the
 * journal request argument. Caught failures are logged and leave the output untouched.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_EntryUpdated_DomId extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
		try {
			write_if_not_null(out,scope.getCurrentEntry().getEntryUpdated().getDomId());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope,e);
		} catch (RuntimeException e) {
			logWarning(scope,e,"Unexpected SDL tag evaluation error");
		}
	}
}
