/*
 * Writes the URL of the project reached through the current entry's previous version, and logs a
 * warning instead of throwing when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_Project_Url extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            // The URL is built with the scope's current URL generator, and the result goes to
            // write_if_not_null.
            write_if_not_null(writer,scope.getCurrentEntry().getPreviousVersionId().getProject().getUrl(scope.getCurrentUrlGenerator()));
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
