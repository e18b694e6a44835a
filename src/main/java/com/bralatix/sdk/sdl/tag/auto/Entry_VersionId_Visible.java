/*
 * Answers a template condition with whether the current entry's version id is visible in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_VersionId_Visible extends BooleanTag
{
    public Entry_VersionId_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . isVisible ( scope_ . getContext ( ) ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // Returning false after logging lets a template treat a missing entry or version id as not
        // visible rather than failing.
        return ( false );
    }
}
