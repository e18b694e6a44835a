/*
 * Writes the permalink of the project reached through the current entry's previous version, and
 * logs a warning instead of throwing when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_Project_Permalink extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            // The scope supplies the URL generator, so the link is built with whichever generator
            // is current when the tag is evaluated.
            write_if_not_null(writer,scope.getCurrentEntry().getPreviousVersionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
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
