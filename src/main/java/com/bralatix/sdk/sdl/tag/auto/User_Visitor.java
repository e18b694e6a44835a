package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether the user is a visitor or not
 */
final public class User_Visitor extends BooleanTag {
	public User_Visitor(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Any failure reading the current user evaluates as not a visitor.
			return scope.getCurrentUser().isVisitor();
		}, false);
	}
}
