/*
 * Evaluates, as a boolean tag condition, whether the current Activity's user is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Activity_User_Valid extends BooleanTag {

	public Activity_User_Valid(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// false is passed after the supplier as the helper's last argument.
		return isTrueWithDefaultErrorHandling(scope, () -> scope
			.getCurrent(Activity.class)
			.getUser()
			.isValid(),
				false);
	}
}
