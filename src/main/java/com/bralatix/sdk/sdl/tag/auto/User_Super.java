package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether this is a super user account.
 */
final public class User_Super extends BooleanTag {
	public User_Super(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Failures evaluate as false, so super-user content is withheld when the check errors.
			return scope.getCurrentUser().isSuper();
		}, false);
	}
}
