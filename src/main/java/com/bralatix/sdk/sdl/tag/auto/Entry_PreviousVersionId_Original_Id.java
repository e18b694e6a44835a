/*
 * Writes the id of the original revision reached through the current entry's previous-version-id
 * link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/id">
 * Prints the ID of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Id extends Tag
{
    public Entry_PreviousVersionId_Original_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf renders the id as text, whatever getId returns. A missing entry,
            // previous-version-id or original throws NullPointerException before anything is
            // written, and that is logged as a missing object.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getOriginal().getId()));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
