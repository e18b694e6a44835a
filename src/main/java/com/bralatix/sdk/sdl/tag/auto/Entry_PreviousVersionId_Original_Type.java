/*
 * Writes the type of the original revision reached through the current entry's previous-version-id
 * link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/type">
 * Expands to the type of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Type extends Tag
{
    public Entry_PreviousVersionId_Original_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getType needs no context, and String.valueOf makes text of whatever it returns.
            // Other runtime exceptions are caught too and logged as an unexpected SDL tag
            // evaluation error instead of being rethrown.
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getOriginal().getType ( )
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
