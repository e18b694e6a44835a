/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns, as text, what getLatest on the current attachment's traction id gives.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest extends Tag {
    
    public Attachment_TractionId_Latest(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getLatest takes the scope's context, so its result depends on the context in which
            // the template is evaluated.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()));
        });
    }
    
}
