/*
 * Template tag whose eval gives the inherited write helper a lambda returning the current user's
 * preferred email, looked up with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Renders the preferred email address for a User.
 */
final public class User_PreferredEmail extends Tag {
	public User_PreferredEmail(Configuration c) {
		super(c);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getCurrentUser().getPreferredEmail(scope.getContext());
		});
	}
}
