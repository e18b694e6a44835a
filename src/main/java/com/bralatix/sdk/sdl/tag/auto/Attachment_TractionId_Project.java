/*
 * Project tag: getProject overrides the AbstractProjectTag method and returns the project of the
 * current attachment's traction id through an inherited helper that receives null as its last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Attachment_TractionId_Project extends AbstractProjectTag {
    
    public Attachment_TractionId_Project(Configuration configuration){
	  	super(configuration);
	}
    
    protected final Project getProject(Scope scope){		
        return getObjectWithDefaultErrorHandling(scope, () ->
        {
            // The lookup runs only when the helper calls the lambda, and the traction id is read
            // fresh from the scope's current attachment each time.
            return scope.getCurrentAttachment().getTractionId().getProject();
        }, null);
    }
    
}
