/*
 * Prints the display name of the project of the current entry's previous-version-id item.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/project/display-name">
 * Expands to the display name of the previous-version-id's Project.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Project_DisplayName extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getProject takes no context. A null project makes getDisplayName throw, which the
            // first catch logs as a missing object while nothing is written.
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getProject().getDisplayName());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
