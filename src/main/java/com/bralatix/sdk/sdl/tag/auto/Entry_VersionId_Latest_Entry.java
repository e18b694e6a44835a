/*
 * Writes, as text, the entry object held by the latest version of the current entry's version id.
 * A null link or runtime error along the chain is logged instead of propagating.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.entry} */
public final class    Entry_VersionId_Latest_Entry extends Tag
{
    public Entry_VersionId_Latest_Entry(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getEntry's result is made text by String.valueOf, which calls its toString or yields
            // "null" for a null reference.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getEntry()));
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
