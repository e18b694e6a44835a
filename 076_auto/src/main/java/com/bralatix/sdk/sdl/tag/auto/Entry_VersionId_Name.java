/*
 * Writes the name of the current entry's version id itself, not of its latest or original version.
 * Nothing is written when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.name} */
public final class    Entry_VersionId_Name extends Tag
{
    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // No context is needed here, since neither getVersionId nor getName takes one.
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getName());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
