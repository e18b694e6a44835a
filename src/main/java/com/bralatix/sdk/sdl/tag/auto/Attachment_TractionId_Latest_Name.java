/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns the name of the traction id's getLatest result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest_Name extends Tag {
    
    public Attachment_TractionId_Latest_Name(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The name is returned as is, with no String.valueOf, after getLatest is resolved with
            // the scope's context.
            return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getName();
        });
    }
    
}
