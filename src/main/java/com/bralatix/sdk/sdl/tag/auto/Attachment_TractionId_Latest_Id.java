/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns, as text, the id of the traction id's getLatest result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest_Id extends Tag {
    
    public Attachment_TractionId_Latest_Id(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getLatest is resolved with the scope's context before getId is read, and
            // String.valueOf converts the id.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getId());
        });
    }
    
}
