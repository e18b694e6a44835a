/*
 * Writes the status of the original revision reached through the current entry's
 * previous-version-id link, read using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/status">
 * Expands to the status of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Status extends Tag
{
    public Entry_PreviousVersionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getStatus takes the scope's context, and String.valueOf converts its result. A null
            // status is therefore written as the text "null", while a null earlier in the chain is
            // logged and nothing is written.
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getOriginal().getStatus ( scope.getContext() )
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
