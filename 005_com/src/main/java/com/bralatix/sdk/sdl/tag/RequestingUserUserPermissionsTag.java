/*
 * Uses the current request's user as the subject whose user permissions are checked.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserUserPermissionsTag extends UserPermissionsTag {

	protected final User getSubjectUser(Scope scope) {
		return scope.getContext().getUser();
	}

}
