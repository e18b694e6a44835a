package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see if the User is the requesting user.
 */
final public class User_RequestingUser extends BooleanTag {
	public User_RequestingUser(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Compares the current user against the requester held by the context; errors evaluate
			// as false.
			return scope.getCurrentUser().isRequestingUser(scope.getContext());
		}, false);
	}
}
