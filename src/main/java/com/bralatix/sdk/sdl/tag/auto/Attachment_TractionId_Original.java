/*
 * Template tag: eval passes the output writer and a lambda yielding getOriginal of the current
 * attachment's traction id, as text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Original extends Tag {
    
    public Attachment_TractionId_Original(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // Unlike getLatest, getOriginal takes no context, and String.valueOf renders the
            // result through toString, or as "null" when it is null.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getOriginal());
        });
    }
    
}
