/*
 * Supplies the user of the current Activity to the user-tag base class by overriding its getUser
 * hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class Activity_User extends AbstractUserTag {

	public Activity_User(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final User getUser(Scope scope) {
		// null is passed as the final argument, after the scope and the lambda that reads the
		// Activity's user.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope
					.getCurrent(Activity.class)
					.getUser(),
				null);
	}
}
