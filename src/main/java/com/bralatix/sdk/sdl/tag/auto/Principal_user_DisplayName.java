/*
 * Tag that writes the display name of the user linked to the scope's current Principal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(User Display Name)
 */
final public class Principal_user_DisplayName extends Tag {
	
	public Principal_user_DisplayName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// Both getTractionUser and getDisplayName run inside the lambda, within the helper's call.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getTractionUser().getDisplayName());
	}
}
