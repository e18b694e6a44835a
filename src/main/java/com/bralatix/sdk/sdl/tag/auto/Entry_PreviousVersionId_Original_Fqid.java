/*
 * Writes the FQID of the original revision reached through the current entry's previous-version-id
 * link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/fqid">
 * Expands to the FQID of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Fqid extends Tag
{
    public Entry_PreviousVersionId_Original_Fqid(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getFqid's result passes through String.valueOf, so any value type becomes text and a
            // null FQID appears as "null". Failures anywhere in the chain are caught and logged,
            // not rethrown.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId().getOriginal().getFqid()));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
