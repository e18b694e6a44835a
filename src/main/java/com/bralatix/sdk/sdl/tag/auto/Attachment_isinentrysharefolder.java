package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

// Determine if this attachment is located in an entry share folder. 
public final class Attachment_isinentrysharefolder extends BooleanTag
{
    //constructor
    public Attachment_isinentrysharefolder (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Returns false when the check throws, after the default error handling has run.
        return isTrueWithDefaultErrorHandling(scope, () -> {
        
        // Tests whether the attachment sits inside an entry share folder, which differs from being
        // one.
        return scope.getCurrentAttachment().isInEntryShareFolder();
    }, false);
    }
}
