/*
 * Writes the text form of the entry object returned by the original revision reached through the
 * current entry's previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/entry">
 * Expands to the entry of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Entry extends Tag
{
    public Entry_PreviousVersionId_Original_Entry(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf turns the entry object into text by calling its toString, or yields
            // "null" when getEntry returns null, so the output depends on that toString.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getOriginal().getEntry()));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
