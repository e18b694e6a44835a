/*
 * Evaluates, as a boolean tag condition, whether the user of the current Activity is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Activity_User_Active extends BooleanTag {

	public Activity_User_Active(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// false goes to the helper as its final argument, after the scope and the supplier that
		// reads isActive.
		return isTrueWithDefaultErrorHandling(scope, () -> scope
			.getCurrent(Activity.class)
			.getUser()
			.isActive(),
				false);
	}
}
