/*
 * Prints a URL from the current URL generator, centered on the date of the page name operation
 * that an enclosing loop stored in the scope. Prints nothing when no operation is set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class PageNameOperationDateUrl extends Tag {
	public PageNameOperationDateUrl(Configuration config) {
		super(config);
	}

	
	public void eval(Scope scope, PrintWriter out) throws IOException {
		
		PageNameOperation pno=PageNameOperations.getCurrentPageNameOperation(scope);
		
		if ( pno != null ) {
			out.print(scope.getCurrentUrlGenerator().centerOnDate(pno.getDate()));
		}
		
	}

}
