/*
 * Writes to the output the type of the latest revision reached through the current entry's
 * previous-version-id link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <D4 name="previous-version-id/latest/type">
 * Expands to the type of the latest revision of the previous-version-id item.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Latest_Type extends Tag
{
    public Entry_PreviousVersionId_Latest_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            // Only getLatest needs the scope's context; getType takes none. String.valueOf turns
            // the type into text, so a null type arrives as the text "null" rather than as a null
            // argument.
            write_if_not_null(out, String.valueOf(
                scope.getCurrentEntry().getPreviousVersionId().getLatest(
                    scope.getContext()).getType ( )
                        ));
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
    }
}
