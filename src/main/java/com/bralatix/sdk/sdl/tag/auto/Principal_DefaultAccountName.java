/*
 * Tag that writes the default account name of the Principal currently held in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <faq-answer>The default account name of the principal.</faq-answer>
 * 
 * @semantic <Basis>(The default account name)
 */
final public class Principal_DefaultAccountName extends Tag {
	
	public Principal_DefaultAccountName(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// scope.getCurrent(Principal.class) fetches the current Principal by type, and the lambda
		// keeps that lookup inside the helper's call.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getDefaultAccountName());
	}
}
