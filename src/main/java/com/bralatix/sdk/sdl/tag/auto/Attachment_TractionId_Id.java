/*
 * Template tag: eval passes the output writer and a lambda yielding the id of the current
 * attachment's traction id, as text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Id extends Tag {
    
    public Attachment_TractionId_Id(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // String.valueOf converts the id, so a numeric id of 42 would be written as "42".
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getId());
        });
    }
    
}
