package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see that the user is currently active.
 */
final public class User_Active extends BooleanTag {
	public User_Active(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Checks the user current in scope, not the requesting user; errors evaluate as false.
			return scope.getCurrentUser().isActive();
		}, false);
	}
}
