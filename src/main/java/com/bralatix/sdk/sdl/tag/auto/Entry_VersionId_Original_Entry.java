/*
 * Writes, as text, the entry held by the original of the current entry's version id. A null link
 * or runtime failure along the chain is logged instead of propagated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.original.entry} */
public final class    Entry_VersionId_Original_Entry extends Tag
{
    public Entry_VersionId_Original_Entry(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf calls toString on the entry, or yields "null" for a null reference,
            // so a text value always reaches write_if_not_null.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getVersionId().getOriginal().getEntry()));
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
