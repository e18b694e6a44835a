package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

public enum ProjectAdminPermissionStatus {

	ALLOWED,
	NO_PROJECT_SETUP_PERMISSION_IN_PROJECT,
	NO_PROJECT_SETUP_IN_ANY_PROJECTS,
	INVISIBLE_OR_INVALID_PROJECT,
    
    /** only reported to server admins */
    NO_SUCH_PROJECT;

	
	public final boolean isAllowed() {
		if ( this == ALLOWED ) {
			return true;
		}
		return false;
	}	

	
	/**
	 *  THROW EXCEPTION IF NOT ALLOWED. You can check by calling isAllowed() beforehand.
	 */
	public final void throwException(User user, Project target) throws AuthenticationException, MessageException {
		// All non-server-admin denials give the same generic access-denied error.
		switch ( this ) {
			case NO_PROJECT_SETUP_PERMISSION_IN_PROJECT:
			case NO_PROJECT_SETUP_IN_ANY_PROJECTS:
			case INVISIBLE_OR_INVALID_PROJECT:
				// user can't see project; can't modify its settings
				throw SecurityExceptionUtil.accessDeniedException(user);
            case NO_SUCH_PROJECT:
                // Reached only when the requester is a server admin; see
                // ProjectAdminPermission.getStatus.
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException("The space that was specified was invalid.");
            case ALLOWED:
			default:
				// nothing to throw
				return;
		}
	}


}
