/*
 * Template tag whose eval gives the inherited write helper a lambda that builds the current user's
 * permalink using the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders a permanent URL to the User.
 */
final public class User_Permalink extends Tag {
	public User_Permalink(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			// The URL generator comes from the same scope as the user, so both are taken at
			// evaluation time.
			return scope.getCurrentUser().getPermalink(scope.getCurrentUrlGenerator());
		});
	}
}
