package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;

import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.util.SecurityExceptionUtil;

/**
 * Contains the possible results of a file permission check in
 * {@link FilePermission}.
 */
public enum FilePermissionStatus {
	/**
	 * The status following success.
	 */
	ALLOWED,
	
	/**
	 * A READ permission is denied.
	 */
	READ_DENIED,
	
	/**
	 * An operation is prohibited due to being any Permission other than
	 * Read or Erase and having failed.
	 */
	WRITE_DENIED,
	
	/**
	 * An ERASE permission is denied.
	 */
	ERASE_DENIED,
		
	/**
	 * The server is read-only, and this is not allowed.
	 */
	READ_ONLY_SERVER;
	
	/**
	 * Returns true if this is {@code ALLOWED}.
	 * 
	 * @return true if {@code this == ALLOWED}.
	 */
	public final boolean isAllowed() {
		if (this == ALLOWED) {
			return true;
		}
		return false;
	}
		
	/**
	 * Throws the appropriate exception for the current constant; does
	 * nothing for {@code ALLOWED}.
	 * 
	 * @param user the User.
	 * @throws AuthenticationException 
	 * @throws MessageException 
	 * @throws LicenseException 
	 */
	public final void throwException(User user) throws AuthenticationException, MessageException, LicenseException {
		switch(this) {
			case READ_DENIED:
				throw SecurityExceptionUtil.accessDeniedException(user);
	
			case ERASE_DENIED:
			case WRITE_DENIED:
				throw SecurityExceptionUtil.operationNotPermittedException(user);
								
			case READ_ONLY_SERVER:
				throw ViewGenUtil_.readOnlyLicenseException();
				
			case ALLOWED:
			default:
				// do nothing
		}
	}
}
