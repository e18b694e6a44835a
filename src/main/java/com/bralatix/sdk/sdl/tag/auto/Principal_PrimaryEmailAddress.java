/*
 * Tag that writes the primary email address of the scope's current Principal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Primary Email Address)
 */
final public class Principal_PrimaryEmailAddress extends Tag {
	
	public Principal_PrimaryEmailAddress(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The address lookup is given the scope's context, so the result can depend on the context
		// of the current evaluation.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getPrimaryEmailAddress(scope.getContext()));
	}
}
