/*
 * Checks server-wide permissions for the user attached to the current request's context.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserServerPermissionsTag extends ServerPermissionsTag {

	@Override
	public final User getUser(Scope s) {
		return s.getContext().getUser();
	}

}
