/*
 * Writes the DOM id of the original reached from the current entry's version id. A null link or
 * runtime failure is logged and eval returns normally.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.original.domId} */
public final class    Entry_VersionId_Original_DomId extends Tag
{
    public Entry_VersionId_Original_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getDomId's value is not passed through String.valueOf, so a null DOM id stays null
            // when handed to write_if_not_null.
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getOriginal().getDomId());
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
