package com.bralatix.sdk.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Sets/loads server permissions.
 *
 */
public class ServerPermissionsTag extends BooleanScopeTag {

    /**
     * "current.ServerPermissions"
     */
    public static final String VAR_SERVER_PERMISSIONS = "current.ServerPermissions";

    /**
     * Sets the current server permissions.
     * @param scope
     * @param perms
     */
    public static final void setCurrentServerPermissions(Scope scope, ServerPermissions perms) {
        scope.setVariable(VAR_SERVER_PERMISSIONS, perms);
    }

    /**
     * Gets the current server permissions.
     * @param scope
     */
    public static final ServerPermissions getCurrentServerPermissions(Scope scope) {
		return scope.getVariable(VAR_SERVER_PERMISSIONS, ServerPermissions.class);
	}

    /**
     * Loads the server permissions of the user into the scope. Returns false if
     * there is no user.
     * @param scope
     */
    public boolean isTrue(Scope scope) {

    	// the user to lookup permissions for
    	final User user = getUser(scope);
    	if (user == null) return false;
    	else {
    		final Context context = scope.getContext();
    		setCurrentServerPermissions(scope, context.getServer().getPermissions(context, user));
    		return true;
    	}
    	
    }

	/**
	 * Gets the user from the attributes, or the current user if none is given.
	 * @param scope
	 * @return
	 */
	protected User getUser(Scope scope) {
		final User user = UserTag.getUserFromAttributes(this, scope);
		if (user != null) {
			return user;
		}
		return scope.getCurrentUser();
	}

}
