/*
 * Tag that writes the display name of the current Principal's type, taken from the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Type Display Name)
 */
final public class Principal_Type_DisplayName extends Tag {
	
	public Principal_Type_DisplayName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// Both steps of the chain run inside the lambda, so the helper sees any failure from
		// either.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getType().getDisplayName());
	}
}
