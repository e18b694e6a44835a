/*
 * Looks up a user's server permissions and stores them under a fixed scope variable, which the
 * static accessors read or replace. The user comes from the tag's user attributes when they
 * resolve to one, otherwise from the scope's current user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Sets the server permissions of a user as the current ServerPermissions
 * for the current Scope.
 */
public class ServerPermissionsTag extends BooleanScopeTag {

    public static final String VAR_SERVER_PERMISSIONS =
        "current.ServerPermissions";

    public static final void setCurrentServerPermissions(
            Scope               scope,
            ServerPermissions   server) {
        scope.setVariable(VAR_SERVER_PERMISSIONS, server);
    }

    public static final ServerPermissions getCurrentServerPermissions(
            Scope               scope) {
        return scope.getVariable(VAR_SERVER_PERMISSIONS,
            ServerPermissions.class);
    }

    public ServerPermissionsTag(
            Configuration      config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        // With no user from either source, the tag is false and the permissions variable is not
        // set.
        User user = getUser(scope);
        if (user == null) {
            return false;
        }

        Context context = scope.getContext();
        setCurrentServerPermissions(scope,
            context.getServer().getPermissions(context, user));
        return true;
    }
    
    /**
     * A user given by the attributes takes precedence; the scope's current user is only the
     * fallback.
     */
    protected User getUser(Scope scope){

        User user = UserTag.getUserFromAttributes(this, scope);

        if (user != null) {
            return user;
        }

        return scope.getCurrentUser();

    }
}
