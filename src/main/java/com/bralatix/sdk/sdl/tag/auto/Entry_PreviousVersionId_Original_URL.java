/*
 * Writes the URL of the original revision reached through the current entry's previous-version-id
 * link, built by the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/original/url">
 * Expands to the URL of the original revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_URL extends Tag
{
    public Entry_PreviousVersionId_Original_URL(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // getURL receives the generator taken from the scope at evaluation time. Its result is
            // passed on unconverted, so a null URL reaches write_if_not_null as null.
            write_if_not_null(out,
                scope.getCurrentEntry().getPreviousVersionId().getOriginal().getURL(scope.getCurrentUrlGenerator())
                        );
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
