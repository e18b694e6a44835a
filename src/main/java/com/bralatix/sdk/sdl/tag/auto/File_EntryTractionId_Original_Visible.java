/*
 * Answers a boolean test with whether the original object reached from the current file is visible
 * in the scope's context, and answers false whenever the chain or the check throws an unchecked
 * exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Original_Visible extends BooleanTag
{
    public File_EntryTractionId_Original_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            boolean result = scope.getCurrentFile().getEntryTractionId().getOriginal().isVisible(scope.getContext());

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

        // Reached only after a catch has logged, so a missing object reads as not visible.
        return false;
    }
}
