package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>Returns the name to display for a Principal, which is different than the full name of a Principal</p> 
 * 
 * @semantic <Basis>(Display Name)
 */
final public class Principal_DisplayName extends Tag {
	
	public Principal_DisplayName(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * Writes the display name of the principal
	 * <pre>&lt;tag&gt;traction.principal.displayname&lt;/tag&gt;</pre>
	 */
	public final void eval(Scope scope, PrintWriter writer)
	{
		// This is the display name, not the full name written by Principal_FullName; errors
		// resolving the principal go through the default error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
	        () -> scope.getCurrent(Principal.class).getDisplayName());
	}
}
