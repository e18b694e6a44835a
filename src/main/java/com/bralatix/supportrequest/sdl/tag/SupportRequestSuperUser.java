package com.bralatix.supportrequest.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.supportrequest.SupportRequestUtil;

/**
 * Returns true if the current user is a support request super user.
 * The result is cached in a global variable of the scope.
 */
public final class SupportRequestSuperUser extends BooleanTag {

    public SupportRequestSuperUser(Configuration config) {
        super(config);
    }

    private static final String VAR_SUPPORT_REQUEST_SUPER_USER = "__SUPPORT_REQUEST_SUPER_USER";

    @Override
    public final boolean isTrue(Scope scope) {
        // Null means not yet computed in this scope; a cached false is still reused.
        Boolean superUser = scope.getGlobalVariable(VAR_SUPPORT_REQUEST_SUPER_USER, Boolean.class);
        if (superUser == null) {
            superUser = SupportRequestUtil.isSuperUser(scope.getContext());
            // Stored as a global so later uses of the tag in the same scope skip the super user
            // check.
            scope.setGlobalVariable(VAR_SUPPORT_REQUEST_SUPER_USER, superUser);
        }
        return superUser.booleanValue();
    }
}
