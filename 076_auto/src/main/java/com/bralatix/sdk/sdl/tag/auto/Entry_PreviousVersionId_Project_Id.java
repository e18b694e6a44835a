/*
 * Prints the ID of the project of the current entry's previous-version-id item.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/project/id">
 * Prints the ID of the previous-version-id's Project.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Project_Id extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf turns the ID into text whatever its type. A null entry,
            // previous-version-id or project is logged as a missing object and skips the write.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getProject().getId()));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
