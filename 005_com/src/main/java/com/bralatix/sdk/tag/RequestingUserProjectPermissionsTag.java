/*
 * Supplies the context's requesting user as the user whose project permissions the inherited tag
 * uses.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserProjectPermissionsTag extends ProjectPermissionsTag {
	@Override
	public final User getUser(final Scope scope) {
		return scope.getContext().getUser();
	}
}
