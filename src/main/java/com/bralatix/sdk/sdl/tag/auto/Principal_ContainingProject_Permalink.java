/*
 * Tag that writes a permanent link to the project containing the scope's current Principal, built
 * with the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <faq-answer>Returns a permanent link to the containing project</faq-answer>
 *
 *<pre>
 * Permanent link of containing project:
 * <p><tag>traction.principal.containingproject.permalink</tag>
 */
final public class Principal_ContainingProject_Permalink extends Tag {
	
	public Principal_ContainingProject_Permalink(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The link comes from the project's getPermalink given the current scope's URL generator,
		// so its form follows whatever generator the scope holds at evaluation time.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getContainingProject().getPermalink(scope.getCurrentUrlGenerator()));
	}
}
