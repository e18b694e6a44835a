/*
 * Writes the text form of the latest revision found from the original revision of the current
 * entry's previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/latest">
 * Expands to the latest revision of the original revision of the
 * previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Latest extends Tag
{
    public Entry_PreviousVersionId_Original_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // Two hops past the link: getOriginal takes no argument, then getLatest is asked with
            // the scope's context. The resulting object is printed through its toString, or as
            // "null" if none is returned.
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getOriginal().getLatest(
                    scope.getContext())
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
