/*
 * Writes, as text, the latest version reached from the current entry's version id. Any null link
 * or runtime failure along the way is logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest} */
public final class    Entry_VersionId_Latest extends Tag
{
    public Entry_VersionId_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getLatest is handed the scope's context, while getId and getOriginal on the version
            // id take no argument.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getLatest(scope.getContext())));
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
