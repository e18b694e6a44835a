package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders the Traction ID number of a User as plain text.
 */
final public class User_Id extends Tag {
	public User_Id(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// The numeric ID is turned into a string so it can pass through the non-empty writer.
			return String.valueOf(scope.getCurrentUser().getId());
		});
	}
}
