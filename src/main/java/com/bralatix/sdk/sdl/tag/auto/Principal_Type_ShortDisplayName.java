/*
 * Tag that writes the short display name of the current Principal's type, as found in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Type Short Display Name)
 */
final public class Principal_Type_ShortDisplayName extends Tag {
	
	public Principal_Type_ShortDisplayName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The chain is evaluated only when the helper calls the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getType().getShortDisplayName());
	}
}
