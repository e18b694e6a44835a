/*
 * Template tag whose eval gives the inherited write helper, with the scope and writer, a lambda
 * returning getName() of the scope's current user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders the name for a User.
 */
final public class User_Name extends Tag {
	public User_Name(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getCurrentUser().getName();
		});
	}
}
