/*
 * Tag that writes the key of the project containing the scope's current Principal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Containing Project Key)
 */
final public class Principal_ContainingProject_Key extends Tag {
	
	public Principal_ContainingProject_Key(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// Passed as a lambda so the helper decides when the Principal-to-project-to-key chain is
		// evaluated.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getContainingProject().getKey());
	}
}
