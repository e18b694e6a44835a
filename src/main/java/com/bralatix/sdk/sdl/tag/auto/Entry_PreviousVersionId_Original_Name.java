/*
 * Writes the name of the original revision reached through the current entry's previous-version-id
 * link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/name">
 * Expands to the name of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Name extends Tag
{
    public Entry_PreviousVersionId_Original_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // The name goes to write_if_not_null without String.valueOf, so a null name stays null
            // there instead of becoming the text "null". A null earlier in the chain is logged as
            // a missing object.
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getOriginal().getName());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
