/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns, as text, getLatest of the traction id's getOriginal result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Original_Latest extends Tag {
    
    public Attachment_TractionId_Original_Latest(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getOriginal needs no context, but getLatest takes the scope's context;
            // String.valueOf then renders the result through toString, or as "null" when it is
            // null.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getOriginal().getLatest(scope.getContext()));
        });
    }
    
}
