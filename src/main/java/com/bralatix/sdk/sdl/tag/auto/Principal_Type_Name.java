/*
 * Tag that writes the name of the type of the Principal currently held in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @semantic <Basis>(Type Name)
 */
final public class Principal_Type_Name extends Tag {
	
	public Principal_Type_Name(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// The lookup is deferred into the helper's call through the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> scope.getCurrent(Principal.class).getType().getName());
	}
}
