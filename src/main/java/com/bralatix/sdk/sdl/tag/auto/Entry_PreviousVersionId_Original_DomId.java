/*
 * Writes the DOM id of the original revision reached through the current entry's
 * previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/domId">
 * Expands to the DOM id of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_DomId extends Tag
{
    public Entry_PreviousVersionId_Original_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getDomId's result goes to write_if_not_null unchanged, with no String.valueOf, so a
            // null id is handed over as null. A null earlier in the chain is logged as a missing
            // object instead.
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getOriginal().getDomId());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
