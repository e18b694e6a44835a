/*
 * Prints the key of the project of the current entry's previous-version-id item.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/project/key">
 * Expands to the key of the previous-version-id's Project.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Project_Key extends Tag
{
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // The key is passed as returned, without String.valueOf, so a null key is left to
            // write_if_not_null. A null project is logged as a missing object.
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getProject().getKey());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
