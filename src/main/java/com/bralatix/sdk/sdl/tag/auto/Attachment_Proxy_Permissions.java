/*
 * Template tag: eval passes the output writer and a lambda yielding the permissions of the current
 * attachment's proxy to an inherited Tag helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Proxy_Permissions extends Tag {
    
    public Attachment_Proxy_Permissions(Configuration configuration){
	  	super(configuration);
	}
    
    public final void eval(Scope scope, PrintWriter out){		
		writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
        {
            // Returned as is, without the String.valueOf step used by the status and id tags.
            return scope.getCurrentAttachment().getProxy().getPermissions();
        });
    }
    
}
