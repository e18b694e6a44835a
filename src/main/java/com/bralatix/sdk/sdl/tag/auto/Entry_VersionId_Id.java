/*
 * Writes the id of the current entry's version id to the output, reached through scope, entry and
 * version id in turn. A null link or other runtime failure is logged and does not escape eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.id} */
public final class    Entry_VersionId_Id extends Tag
{
    public Entry_VersionId_Id(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf makes text of the id whatever its type, and turns a null reference
            // into the text "null".
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getId()));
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
