/*
 * Writes the URL of the current entry's previous version, and logs a warning instead of throwing
 * when the entry or the version is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_URL extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            // The URL is built with the scope's current URL generator, so it depends on the
            // generator active during evaluation.
            write_if_not_null(writer,scope.getCurrentEntry().getPreviousVersionId().getURL(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
