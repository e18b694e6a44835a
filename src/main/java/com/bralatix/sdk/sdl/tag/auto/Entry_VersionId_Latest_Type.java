/*
 * Writes, as text, the type of the latest version of the current entry's version id. A null link
 * or runtime failure is logged instead of escaping eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.type} */
public final class    Entry_VersionId_Latest_Type extends Tag
{
    public Entry_VersionId_Latest_Type(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf renders the type whatever its kind, and a null reference as the text
            // "null".
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getType()));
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
