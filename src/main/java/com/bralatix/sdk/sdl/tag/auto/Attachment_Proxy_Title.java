/*
 * Template tag: eval passes the output writer and a lambda yielding the title of the current
 * attachment's proxy to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_Title extends Tag {
    
    public Attachment_Proxy_Title(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The attachment comes from the scope, not from the tag, so one instance holds no
            // per-attachment state.
            return scope.getCurrentAttachment().getProxy().getTitle();
        });
    }
    
}
