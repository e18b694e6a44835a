/*
 * Writes, as text, the latest of the latest version: getLatest is applied to the current entry's
 * version id and then again to its result. A failure at any step is logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.latest} */
public final class    Entry_VersionId_Latest_Latest extends Tag
{
    public Entry_VersionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Each getLatest call receives the same scope context, and a null from the first call
            // makes the second throw a NullPointerException.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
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
