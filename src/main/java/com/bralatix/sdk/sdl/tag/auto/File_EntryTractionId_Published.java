/*
 * Tests whether the current file's getEntryTractionId result is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Published extends BooleanTag
{
    public File_EntryTractionId_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentFile().getEntryTractionId().isPublished(scope.getContext());
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }

        // Returned only when a catch has logged, so a missing file or entry, or a failing check,
        // reads as unpublished.
        return false;
    }
}
