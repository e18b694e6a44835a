/*
 * Template tag: eval passes the output writer and a lambda yielding the current attachment's
 * status display name to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_StatusDisplayName extends Tag {
    
    public Attachment_StatusDisplayName(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // No String.valueOf is applied here, unlike the raw status tag.
            return scope.getCurrentAttachment().getStatusDisplayName();
        });
    }
    
}
