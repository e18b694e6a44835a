/*
 * Template tag: eval passes the output writer and a lambda yielding the current attachment's
 * status, converted to text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Status extends Tag {
    
    public Attachment_Status(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // String.valueOf makes text of any type, so a numeric status of 3 would be written as
            // "3".
            return String.valueOf(scope.getCurrentAttachment().getStatus());
        });
    }
    
}
