package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * Implements a security test that verifies that the current
 * {@link com.bralatix.sdk.User} has the ability to perform the specified server
 * action.
 *
 * The permission to test is taken from the {@link PermissionTag} attributes
 * and defaults to {@link Permission#SERVERADMIN} if not set.
 *
 * @see Permission
 * @see PermissionTag
 */
public class SecurityServer extends PermissionTag {
    @Override
    protected final void doSecurityTest(final Scope scope) throws AuthenticationException {
        final Permission permission = getPermission(scope);

        // SERVERADMIN, including the default when no attribute is given, uses the dedicated
        // server-admin check.
        if (Permission.SERVERADMIN.equals(permission)) {
            scope.getContext().getSecurityManager().checkServerAdminX();
        } else {
            scope.getContext().getSecurityManager().checkPermissionX(permission);
        }
    }


    /**
     * This is protected and not final, so subclasses can change the default permission.
     */
    protected Permission getPermission(final Scope scope) {
        return getPermission(this, scope, Permission.SERVERADMIN);
    }
}
