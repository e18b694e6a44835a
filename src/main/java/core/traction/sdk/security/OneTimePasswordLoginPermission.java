package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.UserContext;

/**
 * Check if a one-time login code can be emailed to a given account.
 *
 */
public final class OneTimePasswordLoginPermission extends AbstractUserAdminPermission {
	
	// FIELDS //
	
	/// WHERE TO SEND THE EMAIL TO? ///
    private final String sendToAddress;
	
	
	// CONSTRUCT //
	
	public static final OneTimePasswordLoginPermission getInstance(UserContext requestingUserContext, UserDataInterpreter targetUserData) {
		// The result of this first call is discarded; only the second call supplies the address.
		targetUserData.getEmailAddresses();
		// The best verified address may be null when the account has none, and is passed through
		// unchanged.
		final String email = targetUserData.getEmailAddresses().getBestVerified();
		return getInstance(requestingUserContext, targetUserData, email);
	}
	
	public static final OneTimePasswordLoginPermission getInstance(UserContext requestingUserContext, UserDataInterpreter targetUserData, String sendToAddress) {
		return new OneTimePasswordLoginPermission(requestingUserContext, targetUserData, sendToAddress);
	}
	
	private OneTimePasswordLoginPermission(UserContext requestingUserContext, UserDataInterpreter targetUserData, String sendToAddress) {
		super(requestingUserContext, targetUserData);
        this.sendToAddress = sendToAddress;
	}
	
	
	// PERMISSION CHECK //
	
	/**
	 * Check if an email message can be sent to generate a one-time login code for the target account.
	 */
	public final boolean checkAllowedQ() {
		// Short-circuits at the first failing check, in the same order as checkAllowedX.
		return (
				checkValidQ()							// valid identity
		&&	checkNamedAccountQ()					// named account
		&&	checkActiveQ()							// not disabled
		&&	checkLoginQ()							// not restricted
		&&	checkAuthenticationEnabledQ()			// authentication is enabled
		&&	checkLocalPasswordQ()					// local authentication method in use
        &&  checkVerifiedEmailQ(this.sendToAddress)	// verified email address
		);
	}
	
	/**
	 * Throws at the first failing check; the order matches checkAllowedQ so both forms report the
	 * same first failure.
	 */
	public final void checkAllowedX() throws AuthenticationException {
		checkValidX();
		checkNamedAccountX();
		checkActiveX();
		checkLoginX();
		checkAuthenticationEnabledX();
		checkLocalPasswordX();
        checkVerifiedEmailAddressX(this.sendToAddress);
	}

	
}
