/*
 * Writes, as text, the fqid of the original reached from the current entry's version id. A null
 * link or runtime failure is logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.original.fqid} */
public final class    Entry_VersionId_Original_Fqid extends Tag
{
    public Entry_VersionId_Original_Fqid(Configuration configuration) {
        super(configuration);
    }

    /**
     * Only runtime exceptions are caught, so an IOException raised during writing reaches the
     * caller.
     */
    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getOriginal().getFqid()));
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
