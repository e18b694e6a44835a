package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether the User is an owner.
 */
final public class User_Owner extends BooleanTag {
	public User_Owner(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Errors in reading the current user are treated as not an owner.
			return scope.getCurrentUser().isOwner();
		}, false);
	}
}
