/*
 * Writes, as text, the id of the latest version of the current entry's version id. A null link or
 * runtime failure is logged and eval completes normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.id} */
public final class    Entry_VersionId_Latest_Id extends Tag
{
    public Entry_VersionId_Latest_Id(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf turns the id into text whatever its type; a null reference becomes
            // "null".
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getId()));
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
