/*
 * Writes, as text, the original reached from the current entry's version id. A null entry or
 * version id, or another runtime failure, is logged rather than thrown from eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.original} */
public final class    Entry_VersionId_Original extends Tag
{
    public Entry_VersionId_Original(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getOriginal takes no context, unlike getLatest, so this value comes from the version
            // id alone.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getOriginal()));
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
