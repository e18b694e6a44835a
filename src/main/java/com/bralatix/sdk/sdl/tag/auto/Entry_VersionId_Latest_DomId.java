/*
 * Writes the DOM id of the latest version of the current entry's version id. A null link or
 * runtime failure while reaching it is logged rather than thrown from eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.domId} */
public final class    Entry_VersionId_Latest_DomId extends Tag
{
    public Entry_VersionId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getDomId's result goes to write_if_not_null as is, without String.valueOf, so a null
            // result stays null rather than becoming the text "null".
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getDomId());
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
