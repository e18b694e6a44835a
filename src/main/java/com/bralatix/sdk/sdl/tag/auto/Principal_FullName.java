/*
 * Tag that writes the full name of the Principal currently in scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Full Name)
 */
final public class Principal_FullName extends Tag {
	
	public Principal_FullName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// Deferred through a lambda so the helper performs the lookup under its own error
		// handling.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getFullName());
	}
}
