/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns the URL of the traction id's getLatest result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest_URL extends Tag {
    
    public Attachment_TractionId_Latest_URL(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // Two values come from the scope: the context for getLatest and the current URL
            // generator for getURL, so the URL is built with whichever generator the scope holds.
            return scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator());
        });
    }
    
}
