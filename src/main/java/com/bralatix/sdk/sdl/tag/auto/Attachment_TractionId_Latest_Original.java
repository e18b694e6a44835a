/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns, as text, getOriginal of the traction id's getLatest result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest_Original extends Tag {
    
    public Attachment_TractionId_Latest_Original(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The chain runs getLatest with the scope's context and then getOriginal, and
            // String.valueOf renders the result through toString, or as "null" when it is null.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getOriginal());
        });
    }
    
}
