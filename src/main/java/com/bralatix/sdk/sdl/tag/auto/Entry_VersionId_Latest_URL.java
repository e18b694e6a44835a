/*
 * Writes the URL of the latest version of the current entry's version id. A null link or runtime
 * failure is logged and eval returns without throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.URL} */
public final class    Entry_VersionId_Latest_URL extends Tag
{
    public Entry_VersionId_Latest_URL(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getURL is given the scope's current URL generator rather than its context, so a null
            // generator reaching getURL may end in the NullPointerException catch.
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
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
