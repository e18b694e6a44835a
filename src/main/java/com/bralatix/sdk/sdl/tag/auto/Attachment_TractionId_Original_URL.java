/*
 * Template tag: eval passes the output writer and a lambda yielding the URL of the traction id's
 * getOriginal result to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Original_URL extends Tag {
    
    public Attachment_TractionId_Original_URL(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getURL is built with the scope's current URL generator, so the same original can
            // yield a different URL under another generator.
            return scope.getCurrentAttachment().getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator());
        });
    }
    
}
