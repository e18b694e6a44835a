/*
 * Tells, as a BooleanTag, whether the current attachment is an entry share folder, through
 * isTrueWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

// Determine if this attachment is an entry share folder. 
public final class Attachment_isentrysharefolder extends BooleanTag
{
    //constructor
    public Attachment_isentrysharefolder (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        return isTrueWithDefaultErrorHandling(scope, () -> {
        
        // The false after the lambda is the fallback value given to isTrueWithDefaultErrorHandling
        // along with the lookup.
        return scope.getCurrentAttachment().isEntryShareFolder();
    }, false);
    }
}
