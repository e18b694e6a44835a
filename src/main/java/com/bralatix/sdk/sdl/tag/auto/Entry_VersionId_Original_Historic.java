/*
 * Answers a template condition with whether the original of the current entry's version id is
 * historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_VersionId_Original_Historic extends BooleanTag
{
    public Entry_VersionId_Original_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . isHistoric ( scope_ . getContext ( ) ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // Reached only after one of the catches has logged, so a missing link in the chain or any
        // other runtime failure reads as false instead of ending the evaluation.
        return ( false );
    }
}
