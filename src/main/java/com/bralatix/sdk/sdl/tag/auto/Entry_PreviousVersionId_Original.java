/*
 * Writes the text form of the original revision reached through the current entry's
 * previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original">
 * Expands to the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original extends Tag
{
    public Entry_PreviousVersionId_Original(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // The revision object itself is printed, so the output is whatever its toString gives,
            // or "null". getOriginal, unlike getLatest, needs no context argument.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getOriginal()));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
