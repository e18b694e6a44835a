/*
 * Writes, as text, the fqid of the latest version of the current entry's version id. Null links
 * and runtime failures are logged, and eval returns without throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.fqid} */
public final class    Entry_VersionId_Latest_Fqid extends Tag
{
    public Entry_VersionId_Latest_Fqid(Configuration configuration) {
        super(configuration);
    }

    /**
     * Only runtime exceptions are caught, so an IOException raised while writing passes to the
     * caller.
     */
    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getFqid()));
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
