package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that pulls a list of the current requesting user's server permissions.
 *
 */
public final class RequestingUserServerPermissionsTag extends ServerPermissionsTag {

	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public RequestingUserServerPermissionsTag(Configuration config) {
		super(config);
	}

	@Override
	public final User getUser(Scope scope) {
		// Uses the context's requesting user rather than a scope user.
		return scope.getContext().getUser();
	}
}
