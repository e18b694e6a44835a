/*
 * Writes, as text, the status of the latest version of the current entry's version id. A null link
 * or runtime failure along the chain is logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.status} */
public final class    Entry_VersionId_Latest_Status extends Tag
{
    public Entry_VersionId_Latest_Status(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The scope's context goes to both getLatest and getStatus, so both calls receive the
            // context in effect when the tag is evaluated.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getStatus(scope.getContext())));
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
