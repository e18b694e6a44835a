/*
 * Writes the text form of the original of the original revision reached through the current
 * entry's previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/original">
 * Expands to the original revision of the original revision of the
 * previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Original extends Tag
{
    public Entry_PreviousVersionId_Original_Original(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getOriginal is applied twice, the second time on what the first returned. A null
            // from the first call makes the second throw NullPointerException, which is logged,
            // while a null from the second prints as "null".
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getOriginal().getOriginal()
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
