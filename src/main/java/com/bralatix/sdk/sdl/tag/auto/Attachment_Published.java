/*
 * Boolean template tag: isTrue asks the current attachment whether it is published, running the
 * check in a lambda that is given to an inherited helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_Published extends BooleanTag {
    
    public Attachment_Published(Configuration configuration){
	  	super(configuration);
	}
    
    public final boolean isTrue(Scope scope){		
        return isTrueWithDefaultErrorHandling(scope, () ->
        {
		    return scope.getCurrentAttachment().isPublished();
        }, false);
    }
    
}
