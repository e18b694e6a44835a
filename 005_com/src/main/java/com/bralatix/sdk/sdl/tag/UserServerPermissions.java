package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag offers access to the ServerPermissions object for the
 * current user.
 * <p>
 * This tag does not use the current journal, but rather assumes that the
 * current server is all that is desired. If this changes, a new
 * JournalTag will need to be implemented to specify the desired
 * JournalRequest.
 */
public class UserServerPermissions extends BooleanScopeTag {
    public UserServerPermissions(Configuration config) {
        super(config);
    }

    /** The variable to store the ServerPermissions. */
    public static final String VAR_SERVER_PERMISSIONS = "current.ServerPermissions";

    /**
     * Get the user. This is a public method so that a different tag can use a
     * different method of getting the user.
     *
     * @param scope The scope to use.
     *
     * @return The User.
     */
    public User getUser(Scope scope) {
        return scope.getCurrentUser();
    }

    @Override
    public boolean isTrue(Scope scope) {
        final User user = getUser(scope);
        boolean ret = false;

        // Any user gives true; permissions are stored whatever they contain.
        if (user != null) {
            final ServerPermissions vperm = user.getServerPerms(scope.getContext());
            setCurrentServerPermissions(scope, vperm);
            ret = true;
        }

        return ret;
    }

    /**
     * Set the current server permissions in the scope.
     *
     * @param scope The scope.
     * @param permissions The permissions.
     */
    public static final void setCurrentServerPermissions(Scope scope, ServerPermissions permissions) {
        scope.setVariable(VAR_SERVER_PERMISSIONS, permissions);
    }

    /**
     * Get the current server permissions.
     *
     * @param scope The scope.
     *
     * @return The current server permissions.
     */
    public static final ServerPermissions getCurrentServerPermissions(Scope scope) {
        // Returns null when no permissions have been set in this scope.
        return (ServerPermissions) scope.getVariable(VAR_SERVER_PERMISSIONS);
    }

}
