/*
 * Boolean template tag: isTrue fetches the UserPermissions object held by the scope and returns
 * its canChangePassword() answer through the inherited error-handling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Checks whether the current permissions allow changing the password.
 */
final public class UserPermissions_ChangePassword extends BooleanTag {
	public UserPermissions_ChangePassword(Configuration c) {
		super(c);
	}

	public final boolean isTrue(final Scope scope) {
		// false is the last argument passed to the helper, alongside the scope and the permission
		// lambda.
		return isTrueWithDefaultErrorHandling(scope, () -> {
			return scope.getCurrent(UserPermissions.class).canChangePassword();
		}, false);
	}
}
