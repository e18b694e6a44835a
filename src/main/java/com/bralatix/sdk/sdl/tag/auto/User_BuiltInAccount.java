package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether this is a built in Traction account.
 */
final public class User_BuiltInAccount extends BooleanTag {
	public User_BuiltInAccount(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Evaluates false on any error, so built-in handling is skipped when the user cannot
			// be read.
			return scope.getCurrentUser().isBuiltInAccount();
		}, false);
	}
}
