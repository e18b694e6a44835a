/*
 * Template tag: eval passes the output writer and a lambda yielding the type name of the current
 * attachment's proxy to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_TypeName extends Tag {
    
    public Attachment_Proxy_TypeName(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // The type name is handed back as is, with no String.valueOf conversion.
            return scope.getCurrentAttachment().getProxy().getTypeName();
        });
    }
    
}
