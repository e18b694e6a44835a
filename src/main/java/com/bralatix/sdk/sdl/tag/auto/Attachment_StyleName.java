/*
 * Template tag: eval passes the output writer and a lambda yielding the current attachment's style
 * name to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_StyleName extends Tag {
    
    public Attachment_StyleName(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The attachment is read from the scope each time the lambda runs.
            return scope.getCurrentAttachment().getStyleName();
        });
    }
    
}
