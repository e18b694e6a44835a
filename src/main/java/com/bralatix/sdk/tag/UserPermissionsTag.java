package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Look up the permissions between a subject user and a target user, and make
 * them available as the current UserPermissions. False if either user is
 * missing or invalid.
 * 
 * @attr subject the id or name of the subject user; by default the current user
 * @attr target the id or name of the target user; by default the target user of
 *       the current journal request, or else the current user
 */
public class UserPermissionsTag extends BooleanScopeTag {

    private static final String ATTR_SUBJECT_USER = "subject";

    private static final String ATTR_TARGET_USER = "target";

    public static final String VAR_USER_PERMISSIONS = "current.UserPermissions";

    /**
     * The permissions are stored as a scope variable under VAR_USER_PERMISSIONS, where
     * getCurrentUserPermissions reads them back.
     */
    public static final void setCurrentUserPermissions(Scope scope, UserPermissions permissions) {
        scope.setVariable(VAR_USER_PERMISSIONS, permissions);
    }

    public static final UserPermissions getCurrentUserPermissions(Scope scope) {
        return scope.getVariable(VAR_USER_PERMISSIONS, UserPermissions.class);
    }

    public UserPermissionsTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // check out the subject/current user
        User subjectUser = getSubjectUser(scope);
        // A missing or invalid subject user returns false before the target is looked up, and no
        // permissions variable is set.
        if (subjectUser == null || !subjectUser.isValid()) {
            return false;
        }

        // the user whose permissions are checked
        User targetUser = getTargetUser(scope);
        // A missing or invalid target also returns false without setting the variable, so an
        // earlier value in the scope stays as it is.
        if (targetUser == null || !targetUser.isValid()) {
            return false;
        }

        // lookup permissions
        setCurrentUserPermissions(scope, targetUser.getPermissions(scope.getContext(), subjectUser));

        return true;

    }

    /**
     * Overridable method to specify which Traction "User" we are looking up.
     */
    protected User getSubjectUser(Scope scope) {
        String userIdOrNameSpec = getAttributeValue(ATTR_SUBJECT_USER, scope);
        // A blank attribute counts as missing and falls back to the current user.
        if (StringUtils.isNotBlank(userIdOrNameSpec)) {
            return scope.getContext().getSdkFactory().createUserFromIdOrName(userIdOrNameSpec);
        }
        return scope.getCurrentUser();
    }

    /**
     * Overridable method to specify which Traction "User" whose permissions
     * are looked up.
     */
    protected User getTargetUser(Scope scope) {
        String userIdOrNameSpec = getAttributeValue(ATTR_TARGET_USER, scope);
        if (StringUtils.isNotBlank(userIdOrNameSpec)) {
            return scope.getContext().getSdkFactory().createUserFromIdOrName(userIdOrNameSpec);
        }
        // A current journal request must exist whenever the target attribute is blank; its target
        // user comes before the current user.
        User user = scope.getCurrentJournalRequest().getTargetUser();
        if (user != null) {
            return user;
        } else {
            return scope.getCurrentUser();
        }
    }

}
