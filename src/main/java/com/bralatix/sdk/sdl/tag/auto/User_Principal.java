/*
 * Supplies the principal for the inherited principal tag: getPrincipal asks the scope's current
 * user for its Principal, passing the scope's context, through the inherited object helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.tag.AbstractPrincipalTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Produces the Principal of the current user.
 */
final public class User_Principal extends AbstractPrincipalTag {
	public User_Principal(Configuration c) {
		super(c);
	}

	protected final Principal getPrincipal(final Scope scope) {
		// null is the last argument passed to the helper, after the scope and the lookup lambda.
		return getObjectWithDefaultErrorHandling(scope, () -> {
			return scope.getCurrentUser().getPrincipal(scope.getContext());
		}, null);
	}
}
