package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasUser extends ScopeHasCurrent<User> {

	@Override
	protected final User getCurrent(Scope scope) {
		return scope.getCurrentUser();
	}

}
