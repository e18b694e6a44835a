/*
 * Template tag: eval passes the output writer and a lambda yielding the fqid of the traction id's
 * getOriginal result, as text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Original_Fqid extends Tag {
    
    public Attachment_TractionId_Original_Fqid(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // No context is needed for getOriginal, and String.valueOf converts whatever getFqid
            // returns.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getOriginal().getFqid());
        });
    }
    
}
