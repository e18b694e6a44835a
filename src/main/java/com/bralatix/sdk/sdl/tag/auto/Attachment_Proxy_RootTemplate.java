/*
 * Template tag: eval passes the output writer and a lambda yielding the root template of the
 * current attachment's proxy to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_RootTemplate extends Tag {
    
    public Attachment_Proxy_RootTemplate(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The tag keeps no fields, so the attachment and proxy are read from the scope each
            // time the lambda runs.
            return scope.getCurrentAttachment().getProxy().getRootTemplate();
        });
    }
    
}
