/*
 * Tag that writes the id of the project containing the scope's current Principal, as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(The ID of containing project)
 */
final public class Principal_ContainingProject_Id extends Tag {
	
	public Principal_ContainingProject_Id(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// String.valueOf turns the id into its text form, and the lambda defers the whole lookup
		// to the helper.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> String.valueOf(scope.getCurrent(Principal.class).getContainingProject().getId()));
	}
}
