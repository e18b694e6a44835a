/*
 * Boolean scope tag that checks two users. When both are valid, it stores the target user's
 * permissions toward the subject user in a scope variable and evaluates true. The subject comes
 * from the subject attribute or else the current user. The target comes from the target attribute,
 * else the journal request's target user, else the current user. The static accessors read and
 * write that same variable name, so other tags can fetch the stored permissions.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

public class UserPermissionsTag extends BooleanScopeTag {

	private static final String ATTR_SUBJECT_USER = "subject"; // user trying to access something
	private static final String ATTR_TARGET_USER = "target"; // user whose permissions are being checked
	
	public static final String VAR_USER_PERMISSIONS = "current.UserPermissions";

	public static final void setCurrentUserPermissions(Scope scope, UserPermissions permissions) {
		scope.setVariable(VAR_USER_PERMISSIONS, permissions);
	}

	public static final UserPermissions getCurrentUserPermissions(Scope scope) {
		return scope.getVariable(VAR_USER_PERMISSIONS, UserPermissions.class);
	}

	/**
	 * The permissions variable is written only on the true path. When the result is false, the
	 * variable is left as it was.
	 */
	@Override
	public final boolean isTrue(Scope scope) {
	    final User subjectUser = getSubjectUser(scope);

	    if (subjectUser == null || !subjectUser.isValid()) {
	        return false;
	    } else {
	        final User targetUser = getTargetUser(scope);

	        if (targetUser == null || !targetUser.isValid()) {
	            return false;
	        }

	        // ok, set the permissions in the variables and return true
            setCurrentUserPermissions(scope, targetUser.getPermissions(scope.getContext(), subjectUser));

            return true;
	    }
	}

	protected User getSubjectUser(Scope scope) {
		final String userIdOrNameSpec = getAttributeValue(ATTR_SUBJECT_USER, scope);

		// A blank attribute, empty or whitespace only, counts as absent.
		if (StringUtils.isNotBlank(userIdOrNameSpec)) {
			return scope.getContext().getSdkFactory()
					.createUserFromIdOrName(userIdOrNameSpec);
		} else {
			return scope.getCurrentUser(); // current logged in user
		}
	}

	protected User getTargetUser(Scope scope) {
		final String userIdOrNameSpec = getAttributeValue(ATTR_TARGET_USER, scope);

		if (StringUtils.isNotBlank(userIdOrNameSpec)) {
			return scope.getContext().getSdkFactory()
					.createUserFromIdOrName(userIdOrNameSpec);
		} else {
		    // When the target attribute is blank, a current journal request must be in scope,
		    // because its result is used without a null check.
		    final User user = scope.getCurrentJournalRequest().getTargetUser();
		    if (user != null) {
		        return user;
		    } else {
		        // no target user in the request, so fall back to the logged in user
		        return scope.getCurrentUser();
		    }
		}
	}
	
}
