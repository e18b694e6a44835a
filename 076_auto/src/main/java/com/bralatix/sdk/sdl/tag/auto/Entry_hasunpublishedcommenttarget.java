/*
 * Boolean tag that is true when hasUnpublishedCommentTarget holds for the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_hasunpublishedcommenttarget extends BooleanTag
{
    public final boolean isTrue( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . hasUnpublishedCommentTarget ( ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // This is the fallback after logging, so both a missing entry and any runtime error from
        // the check give false.
        return ( false );
    }
}
