/*
 * Writes the name of the project reached through the current entry's previous version, and logs a
 * warning instead of throwing when that chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_Project_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer,scope.getCurrentEntry().getPreviousVersionId().getProject().getName());
        }
        catch (NullPointerException e)
        {
            // A null entry, previous version or project ends up here, so a gap in the chain
            // becomes a logged warning rather than a failed page.
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
