/*
 * Tag that writes the display name of the project containing the Principal currently held in the
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Containing Project Display Name)
 */
final public class Principal_ContainingProject_DisplayName extends Tag {
	
	public Principal_ContainingProject_DisplayName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The lookup runs inside the lambda, so any failure along the chain arises within the
		// helper's call, not in eval itself.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getContainingProject().getDisplayName());
	}
}
