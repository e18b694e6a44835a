package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserProjectPermissionsTag extends ProjectPermissionsTag {

	/**
	 * Checks project permissions for the user making the current request.
	 */
	public final User getUser(Scope s) {
		return s.getContext().getUser();
	}
	
}
