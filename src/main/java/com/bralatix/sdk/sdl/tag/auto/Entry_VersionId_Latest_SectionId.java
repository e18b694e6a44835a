/*
 * Writes the section id of the latest version of the current entry's version id. A null link or
 * runtime failure while reaching it is logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** SDL-TAG: ${entry.versionId.latest.sectionId} */
public final class    Entry_VersionId_Latest_SectionId extends Tag
{
    public Entry_VersionId_Latest_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void   eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getSectionId's result is passed without String.valueOf, so a null section id reaches
            // write_if_not_null as null rather than as "null".
            write_if_not_null(out, scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getSectionId());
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
