/*
 * Answers the boolean tag test with showItemNumbers from the current user's preferences, which are
 * fetched with the scope's context. The lookup is routed through the inherited helper, with false
 * as the default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 *  <p>
 *  User preferences, Whether they want to see top-level item numbers
 */
public final class User_preferences_ItemNumbers extends BooleanTag {

	public User_preferences_ItemNumbers(Configuration conf) {
		super(conf);
	}

	public final boolean isTrue(Scope scope) {
		ExceptionThrower<Boolean> t = () -> scope.getCurrentUser().
				getUserPreferences(scope.getContext()).showItemNumbers();
		return isTrueWithDefaultErrorHandling(scope, t, false);
	}
}
