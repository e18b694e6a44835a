/*
 * Template tag: eval passes the output writer and a lambda yielding the description of the project
 * of the current attachment's traction id to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Project_Description extends Tag {
    
    public Attachment_TractionId_Project_Description(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getDescription takes the scope's context, so the text can depend on where the
            // template is evaluated.
            return scope.getCurrentAttachment().getTractionId().getProject().getDescription(scope.getContext());
        });
    }
    
}
