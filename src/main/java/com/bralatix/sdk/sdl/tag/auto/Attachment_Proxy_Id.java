/*
 * Template tag: eval passes the output writer and a lambda yielding the current attachment's proxy
 * id to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_Id extends Tag {
    
    public Attachment_Proxy_Id(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // Nothing is looked up until the helper calls the lambda.
            return scope.getCurrentAttachment().getProxy().getId();
        });
    }
    
}
