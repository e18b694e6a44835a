package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * A security tag that checks a server-wide permission.
 */
public final class SecurityServer extends SecurityTag {

	public SecurityServer(Configuration config) {
		super(config);
	}

	/*
	 * @see com.bralatix.sdk.sdl.tag.SecurityTag#checkPermission(Scope)
	 */
	@Override
    public final boolean checkPermission( Scope scope ) throws AuthenticationException {
		// check the current user only
		Permission perm = getPermission( this, scope, Permission.SERVERADMIN );
		scope.getContext().getSecurityManager().checkPermissionX(perm);
		// Denial surfaces as an AuthenticationException, handled by isTrue.
		return true;
	}
}
