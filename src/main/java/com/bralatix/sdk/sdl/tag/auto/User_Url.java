/*
 * Template tag whose eval gives the inherited write helper a lambda that builds the current user's
 * URL using the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders a URL to the User.
 */
final public class User_Url extends Tag {
	public User_Url(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getCurrentUser().getUrl(scope.getCurrentUrlGenerator());
		});
	}
}
