/*
 * Template tag whose eval gives the inherited write helper, with the scope and writer, a lambda
 * returning getDisplayName() of the scope's current user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders the display name for a User.
 */
final public class User_DisplayName extends Tag {
	public User_DisplayName(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getCurrentUser().getDisplayName();
		});
	}
}
