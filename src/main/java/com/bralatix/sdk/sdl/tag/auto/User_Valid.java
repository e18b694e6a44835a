package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether the User is a valid user.
 */
final public class User_Valid extends BooleanTag {
	public User_Valid(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Errors during the check count as not valid.
			return scope.getCurrentUser().isValid();
		}, false);
	}
}
