/*
 * Supplies the context's requesting user as the subject user for the inherited user-permissions
 * tag.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public final class RequestingUserUserPermissionsTag extends UserPermissionsTag {

	@Override
	protected final User getSubjectUser(final Scope scope) {
		return scope.getContext().getUser();
	}

}
