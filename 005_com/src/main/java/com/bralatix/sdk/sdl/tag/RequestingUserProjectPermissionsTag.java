/*
 * Checks project permissions for the user taken from the current request's context.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserProjectPermissionsTag extends ProjectPermissionsTag {
	public RequestingUserProjectPermissionsTag(Configuration config) {
		super(config);
	}


	public final User getUser(Scope s) {
		return s.getContext().getUser();
	}
	
}
