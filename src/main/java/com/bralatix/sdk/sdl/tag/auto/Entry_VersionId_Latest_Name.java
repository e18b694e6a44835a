/*
 * Writes the name of the latest version of the current entry's version id. A null link or runtime
 * failure along the chain is logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.name} */
public final class    Entry_VersionId_Latest_Name extends Tag
{
    public Entry_VersionId_Latest_Name(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getName's result goes to write_if_not_null unconverted, so a null name stays null
            // instead of becoming the text "null".
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getName());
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
