package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <faq-answer>The name of the project the principal is in</faq-answer>
 * 
 * @semantic <Basis>(The name of containing project)
 */
final public class Principal_ContainingProject_Name extends Tag {
	
	public Principal_ContainingProject_Name(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// Writes the containing project's name; the supplier is evaluated under the default error
		// handling, so failures anywhere in the principal-to-project chain are handled there, not
		// thrown.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getContainingProject().getName());
	}
}
