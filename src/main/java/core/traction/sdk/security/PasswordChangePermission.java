package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.i18n;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.UserContext;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Check if the given user can change their password, either directly or via password reset.
 *
 */
public final class PasswordChangePermission extends AbstractUserAdminPermission {
	
	
	
	// CONSTRUCT //
	
	public static final PasswordChangePermission getInstance(UserContext requestingUserContext, UserDataInterpreter targetUserData) {
		return new PasswordChangePermission(requestingUserContext, targetUserData);
	}
	
	private PasswordChangePermission(UserContext requestingUserContext, UserDataInterpreter targetUserData) {
		super(requestingUserContext, targetUserData);
	}
	
	
	// HELPERS //
	
	/// CHECK IF PASSWORD CHANGES ARE SUPPORTED FOR THE TARGET USER ///
	/**
	 * Check if password changes are supported for the user target, ignoring all other settings
	 * including whether password change is enabled for the requesting user (!!).
	 */
	public final boolean checkPasswordChangeSupportedQ() {
		// Ignores the requesting user; checkChangePasswordQ adds that check.
		return (
				checkNamedAccountQ()			// named user accounts only - no visitors
		&&	checkLocalPasswordQ()			// local password editing is enabled for the user context
		);
	}
	
	/**
	 * Check if password changes are supported for the user target, ignoring all other settings
	 * including whether password change is enabled for the requesting user (!!).
	 */
	public final void checkPasswordChangeSupportedX() {
		checkNamedAccountX();			// named user accounts only - no visitors
		checkLocalPasswordX();			// local password editing is enabled for the user context
	}
	
	
	// MAIN PERMISSION CHECKING //
	
	/**
	 * Check if the requesting user can change the password for the target user.
	 */
	public final boolean checkChangePasswordQ() {
		// Target support is checked before the requesting user's rights, so an unsupported target
		// fails first.
		return (
				checkPasswordChangeSupportedQ()							// target allows local password editing
		&&	checkPasswordChangeEnabledForRequestingUserQ()			// requesting user can assign password to the target user
		);
	}
	
	/**
	 * Check if the requesting user can change the password for the target user.
	 */
	public final void checkChangePasswordX() throws AuthenticationException {
		checkPasswordChangeSupportedX();						// target allows local password editing
		checkPasswordChangeEnabledForRequestingUserX();			// requesting user can assign password to the target user
	}
	
	
	// SPECIAL CASE: CHANGES DURING THE CURRENT REQUEST //
	

	/**
	 * Check if requesting user can change password now, during the current request.
	 */
	public final boolean checkChangePasswordDuringCurrentRequestQ() {
		// Same as checkChangePasswordQ, but the requester check is limited to the current request.
		return (
				checkPasswordChangeSupportedQ()															// target allows local password editing
		&&	checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestQ()		// requesting user can assign password to the target user
		);
	}
	
	public final void checkChangePasswordDuringCurrentRequestX() throws AuthenticationException {
		checkPasswordChangeSupportedX();															// target allows local password editing
		checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestX();		// requesting user can assign password to the target user
	}
	
	
	// PASSWORD RESET //
	
	/**
	 * Check if password resets are supported for the user target, ignoring all other settings
	 * including whether password change is enabled for the REQUESTING USER (!!).
	 */
	public final boolean checkPasswordResetSupportedQ() {
		// Like checkPasswordResetSupportedX, this consults the server-wide password
		// recovery setting.
		return (
				ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery()	// overall option is turned on
		&&	checkPasswordChangeSupportedQ()								// local password editing is in use
		&&	!targetUserData.passwordChangeDisabledSet()						// not disabled for the target
        &&  targetUserData.getPreferredEmail() != null                      // need a valid user email address
		);
	}
	
	public final void checkPasswordResetSupportedX() {
        // check if the overall option is turned on
        if ( !ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery() ) {
            throw new ForbiddenException(getPasswordResetErrorMessageDisabled());
        }
		checkPasswordChangeSupportedX();							// local password editing is in use
        // check that password reset allowed for the target account
		if (targetUserData.passwordChangeDisabledSet()) {				// not disabled for the target
			throw new ForbiddenException(getPasswordChangeErrorMessageDisabled());
		}
        // check that there is a valid email address to send to
        if ( targetUserData.getPreferredEmail() == null ) {
            throw new ForbiddenException(i18n.core("password_reset_request_message_send_error_no_email_for_account"));
        }
	}
	
	private final void checkMatchingEmailAddressX(String useEmailAddress) {
        // A blank address passes, so the reset falls back to the account's own address; a
        // non-blank one must belong to the account.
        if ( StringUtils.isNotBlank(useEmailAddress) && !this.emailAddresses().has(useEmailAddress) ) {
			throw new IllegalArgumentException(i18n.core("password_reset_error_bad_email_address", new String[]{useEmailAddress}));
		}
	}
	
	/**
	 * Check if a user can RESET their password.
	 * 
	 * This requires password resets to be supported for the target user. It returns TRUE if no email
	 * address is given, or if the given address matches one of the user's addresses.
	 */
	public final boolean checkPasswordResetQ(String useEmailAddress) {
		if (!checkPasswordResetSupportedQ()) {
			return false;
		}
		// A blank address means no address was chosen, so the account's preferred address applies,
		// as in checkMatchingEmailAddressX.
		if ( StringUtils.isBlank(useEmailAddress) ) {
			return true;
		}
		if ( this.emailAddresses().has(useEmailAddress) ) {
			return true;
		}
		return false;
	}
	
	public final void checkPasswordResetX(String useEmailAddress) throws AuthenticationException {
		checkPasswordResetSupportedX();		// shared auth checks for 'passwordChange' attribute
		checkMatchingEmailAddressX(useEmailAddress);
	}
	
	
	// SPECIALTY MESSAGES //
	@Override
	protected final String getNonLocalPasswordManagementErrorMessage() {
		// Names the type of the target's external principal in the message shown when passwords
		// are not managed locally.
		return i18n.core("setting_user_password_error_external_security_principal", new String[]{targetUserData.createPrincipal().getType().getDisplayName()});
	}

	
}
