/*
 * Template tag: eval passes the output writer and a lambda yielding the current attachment's
 * traction id, rendered as text, to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId extends Tag {
    
    public Attachment_TractionId(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // String.valueOf(Object) uses the id's toString, or gives the text "null" if
            // getTractionId returns null.
            return String.valueOf(scope.getCurrentAttachment().getTractionId());
        });
    }
    
}
