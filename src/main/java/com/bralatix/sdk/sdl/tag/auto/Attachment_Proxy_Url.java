/*
 * Template tag: eval passes the output writer and a lambda yielding the URL of the current
 * attachment's proxy to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_Url extends Tag {
    
    public Attachment_Proxy_Url(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // Unlike the traction id URL tags, this passes no URL generator from the scope.
            return scope.getCurrentAttachment().getProxy().getUrl();
        });
    }
    
}
