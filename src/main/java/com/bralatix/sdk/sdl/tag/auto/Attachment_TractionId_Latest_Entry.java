/*
 * Template tag: eval passes the output writer and a lambda to an inherited Tag helper; the lambda
 * returns, as text, the entry of the traction id's getLatest result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_TractionId_Latest_Entry extends Tag {
    
    public Attachment_TractionId_Latest_Entry(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // getLatest is resolved with the scope's context before getEntry is read, and
            // String.valueOf then converts the entry to text.
            return String.valueOf(scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getEntry());
        });
    }
    
}
