/*
 * Project tag: getProject overrides the AbstractProjectTag method and returns the project of the
 * traction id's getLatest result, resolved with the scope's context, through an inherited helper
 * that receives null as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Attachment_TractionId_Latest_Project extends AbstractProjectTag {
    
    public Attachment_TractionId_Latest_Project(Configuration configuration){
	  	super(configuration);
	}
    
    protected final Project getProject(Scope scope){		
        return getObjectWithDefaultErrorHandling(scope, () ->
        {
            // The lambda defers the whole lookup chain until the helper invokes it.
            return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getProject();
        }, null);
    }
    
}
