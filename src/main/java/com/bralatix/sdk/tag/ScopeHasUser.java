package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/** Tag that tests whether the current scope has a user. */
public final class ScopeHasUser extends ScopeHasCurrent<User> {
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ScopeHasUser(Configuration config) {
		super(config);
	}
	
	@Override
	protected final User getCurrent(Scope scope) {
		// Tests the scope's current user, not the requesting user in the context.
		return scope.getCurrentUser();
	}
 }
