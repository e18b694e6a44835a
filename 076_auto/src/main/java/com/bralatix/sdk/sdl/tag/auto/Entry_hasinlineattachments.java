/*
 * Boolean tag that is true when the scope's current entry reports having inline attachments.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_hasinlineattachments extends BooleanTag
{
    public final boolean isTrue( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . hasInlineAttachments ( ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // Any caught exception leads here, so both errors and a missing entry give false after
        // they are logged.
        return ( false );
    }
}
