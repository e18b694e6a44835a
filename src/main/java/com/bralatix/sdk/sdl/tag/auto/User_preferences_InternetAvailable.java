/*
 * Answers the boolean tag test with isInternetAvailable from the current user's preferences for
 * the scope's context. The read runs inside the inherited helper, which also receives false as its
 * default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 *  <p>
 *  Checks settings for internet availability.
 */
public final class User_preferences_InternetAvailable extends BooleanTag {

	public User_preferences_InternetAvailable(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope) {
		ExceptionThrower<Boolean> t = () -> scope.getCurrentUser().getUserPreferences(scope.getContext()).isInternetAvailable();
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
