/*
 * Template tag: eval passes the output writer and a lambda yielding the name of the current
 * attachment's traction id to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Name extends Tag {
    
    public Attachment_TractionId_Name(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The name is returned as is, with no String.valueOf conversion, unlike the id and
            // entry tags.
            return scope.getCurrentAttachment().getTractionId().getName();
        });
    }
    
}
