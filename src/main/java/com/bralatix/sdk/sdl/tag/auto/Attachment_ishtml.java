/*
 * Tells, as a BooleanTag, whether the current attachment is HTML, through
 * isTrueWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

// Whether or not this attachment is HTML. 
public final class Attachment_ishtml extends BooleanTag
{
    //constructor
    public Attachment_ishtml (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        return isTrueWithDefaultErrorHandling(scope, () -> {
        
        // The false after the lambda is the fallback value given to the helper along with the
        // lookup.
        return scope.getCurrentAttachment().isHtml();
    }, false);
    }
}
