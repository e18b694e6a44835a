/*
 * Project tag: getProject overrides the AbstractProjectTag method and returns the project of the
 * traction id's getOriginal result through an inherited helper that receives null as its last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Attachment_TractionId_Original_Project extends AbstractProjectTag {
    
    public Attachment_TractionId_Original_Project(Configuration configuration){
	  	super(configuration);
	}
    
    protected final Project getProject(Scope scope){		
        return getObjectWithDefaultErrorHandling(scope, () ->
        {
            // Unlike the Latest variant, this chain needs no context from the scope.
            return scope.getCurrentAttachment().getTractionId().getOriginal().getProject();
        }, null);
    }
    
}
