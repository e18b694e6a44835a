/*
 * Boolean template tag: isTrue asks whether the project of the current attachment's traction id is
 * active, inside a lambda given to an inherited helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_TractionId_Project_Active extends BooleanTag {
    
    public Attachment_TractionId_Project_Active(Configuration configuration){
	  	super(configuration);
	}
    
    public final boolean isTrue(Scope scope){		
        return isTrueWithDefaultErrorHandling(scope, () ->
        {
		    // A null traction id or project makes this chain throw inside the lambda, where the
		    // helper receives the failure.
		    return scope.getCurrentAttachment().getTractionId().getProject().isActive();
        }, false);
    }
    
}
