/*
 * Tag that writes the encoding reported by the scope's current Principal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <faq-answer>The encoding of this principal</faq-answer>
 * 
 * @semantic <Basis>(Encoding)
 */
final public class Principal_Encoding extends Tag {
	
	public Principal_Encoding(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The supplier is evaluated by the helper, so any exception from the lookup arises within
		// that call, not before it.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getEncoding());
	}
}
