/*
 * Boolean template tag whose isTrue returns isNamedAccount() of the scope's current user through
 * the inherited error-handling helper, with false passed as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks to see whether this is a named account.
 */
final public class User_NamedAccount extends BooleanTag {
	public User_NamedAccount(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		return isTrueWithDefaultErrorHandling(scope, () -> {
			return scope.getCurrentUser().isNamedAccount();
		}, false);
	}
}
