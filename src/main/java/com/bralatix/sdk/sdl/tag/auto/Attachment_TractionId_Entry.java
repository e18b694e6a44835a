/*
 * Template tag: eval passes the output writer and a lambda yielding the entry of the current
 * attachment's traction id, as text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Entry extends Tag {
    
    public Attachment_TractionId_Entry(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // If getTractionId returns null, the getEntry call throws before String.valueOf runs.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getEntry());
        });
    }
    
}
