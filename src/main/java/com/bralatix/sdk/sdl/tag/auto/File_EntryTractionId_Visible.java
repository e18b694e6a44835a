/*
 * Tests whether the current file's getEntryTractionId result is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Visible extends BooleanTag
{
    public File_EntryTractionId_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            boolean result = scope.getCurrentFile().getEntryTractionId().isVisible(scope.getContext());

            return result;
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }

        // Returned only after logging, so a missing file or entry, or any unchecked failure in
        // isVisible, counts as not visible.
        return false;
    }
}
