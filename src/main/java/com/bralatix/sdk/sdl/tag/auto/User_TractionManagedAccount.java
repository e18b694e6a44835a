package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether this is a user account managed by Traction.
 */
final public class User_TractionManagedAccount extends BooleanTag {
	public User_TractionManagedAccount(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			// Evaluates as false when the current user cannot be read or the check throws.
			return scope.getCurrentUser().isTractionManagedAccount();
		}, false);
	}
}
