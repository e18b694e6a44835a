package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that pulls a list of the current requesting user's user permissions.
 * 
 */
public final class RequestingUserUserPermissionsTag extends UserPermissionsTag {

	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public RequestingUserUserPermissionsTag(Configuration config) {
		super(config);
	}
	
	@Override
	protected final User getSubjectUser(Scope scope) {
		// The subject is always the requesting user, whatever the scope holds.
		return scope.getContext().getUser();
	}
}
