/*
 * Writes to the output the status of the latest revision reached through the current entry's
 * previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/latest/status">
 * Expands to the status of the latest revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Latest_Status extends Tag
{
    public Entry_PreviousVersionId_Latest_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // Both getLatest and getStatus take the scope's context. A null at any step of the
            // chain raises NullPointerException, which is logged as a missing object, and nothing
            // is written.
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getLatest(
                    scope.getContext()).getStatus ( scope.getContext() )
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
