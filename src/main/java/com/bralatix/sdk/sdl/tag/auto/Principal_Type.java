/*
 * Tag that writes the scope's current Principal type converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class Principal_Type extends Tag {
	
	public Principal_Type(Configuration configuration) {
		super(configuration);
	}
	
	
	public final void eval(Scope scope, PrintWriter writer)
	{
		// String.valueOf uses the type's toString, and yields the text "null" if getType returns
		// null.
		writeNonEmptyWithDefaultErrorHandling(scope, writer,
		        () -> String.valueOf(scope.getCurrent(Principal.class).getType()));
	}
}
