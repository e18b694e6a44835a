package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 *  <p>
 *  Returns true if a user has a profile entry.
 */
public final class User_hasprofileentry extends BooleanTag {

	public User_hasprofileentry(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope) {
		// The lookup is wrapped in a thrower so any failure reaching the user is handled by the
		// shared error path.
		ExceptionThrower<Boolean> t = () -> scope.getCurrentUser().hasProfileEntry();
		// Falls back to false when the lookup fails.
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
