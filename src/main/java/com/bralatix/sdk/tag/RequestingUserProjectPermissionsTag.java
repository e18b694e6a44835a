package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that pulls a list of the current requesting user's project-related permissions.
 * 
 */
public final class RequestingUserProjectPermissionsTag extends ProjectPermissionsTag {

	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public RequestingUserProjectPermissionsTag(Configuration config) {
		super(config);
	}

	@Override
	public final User getUser(Scope scope) {
		// Uses the requesting user from the context, not any user in scope.
		return scope.getContext().getUser();
	}
}
