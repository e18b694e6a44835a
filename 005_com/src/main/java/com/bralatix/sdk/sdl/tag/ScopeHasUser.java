/*
 * Condition tag that is true when the scope reports a current user, through the inherited null
 * test on getCurrent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasUser extends ScopeHasCurrent<User> {
	public ScopeHasUser(Configuration config) {
		super(config);
	}


	@Override
	protected final User getCurrent(Scope scope) {
		return scope.getCurrentUser();
	}

}
