package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;

/**
 * The duration constants are codes, not lengths. 0 means a browser-session cookie, and each
 * negative value names a mode: -1 remember, -2 remember with an IP permit, -99 carry over the
 * previous duration, -100 IP permit only.
 */
public interface LoginManager extends UserDirectoryComponent {
	/** Duration of a login cookie equal to a browser session. */
	public static final long DURATION_SESSION = 0;

	/**
	 * Duration of a login with no identifying mechanism other than a permit from
	 * a known IP address.
	 */
	public static final long DURATION_SESSION_IP_ADDRESS = -100;

	/** Duration of a login cookie that should span multiple browser sessions. */
	public static final long DURATION_REMEMBER = -1;

	/**
	 * Duration of a remember-me login with a permit from a known IP address.
	 */
	public static final long DURATION_REMEMBER_IP_ADDRESS = -2;

	/**
	 * Duration of a login cookie that should carry over from the previous user.
	 * When calling {@link #setLogin} results in an unspecified duration.
	 */
	public static final long DURATION_IGNORE = -99;

	/**
	 * Creates a login.
	 */
	public abstract Login<?> createLogin(TractionRequest req, String username, char[] password,
			ClientCertificate clientCertificate);

	/**
	 * Returns true of the login should remain across login validations (sign-ins, session restores and activations).
	 */
	public abstract boolean keepLogin(TractionRequest req, TractionResponse res, User user);

	public abstract Login<?> getLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException;

	/**
	 * Prompts the user with a login display page.
	 * 
	 * @param req
	 * @param res
	 * @param currentLogin
	 *          The current user's login, if they have one. May be null.
	 * @param afterLoginURL
	 *          the url to redirect to after authentication. Externalized forms of the destination page (by way of canonical parameters) may be used. If it is
	 *          not specified, the login manager must prompt the user to enter the URL.
	 * @param loginMessage
	 *          The message to display on the login page. If it is not specified, a default message must be shown to the user.
	 */
	public abstract void promptLogin(TractionRequest req,
			TractionResponse res,
			Login<?> currentLogin,
			FormattedMessage loginMessage,
			String afterLoginURL)
			throws UserDirectoryException, IOException;

	/**
	 * Sets a login. This call will also register the user's IP address, if the login manager's configuration enables that feature and the duration specifies
	 * {@link #DURATION_SESSION_IP_ADDRESS} or {@link #DURATION_REMEMBER_IP_ADDRESS}. Otherwise, it will not add an allowable IP address entry.
	 * 
	 * @throws UnsupportedOperationException
	 *           - may be thrown if the specified duration is {@link #DURATION_IGNORE}
	 */
	public abstract void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration)
			throws UserDirectoryException, IOException;

	public abstract void removeLogin(TractionRequest req, TractionResponse res)
			throws UserDirectoryException, IOException;

	/**
	 * Returns true if this login manager can handle the login instance specified
	 * by login. Other login managers may be able to handle it. Returns false if
	 * another login manager must be chosen.
	 * 
	 * @param login
	 *          the login in question.
	 * @return true if the login is handle-able by this login manager.
	 */
	public default boolean canHandleLogin(final TractionRequest req, final Login<?> login) {
		// Defaults to true, so a manager accepts every login unless it overrides this to defer to
		// another manager.
		return true;
	}

	/**
	 * Returns true if Traction should give end-users the ability to sign in or out by registering or removing a login.
	 */
	public default boolean getSupportsManualSignInAndOut() {
		return true;
	}

	/**
	 * true if users whose accounts are externally managed (as typically indicated by an immutable identity from a third-party authentication system or {@link UserType#EXTERNAL}) should be allowed to
	 * authenticate with the Journal API.
	 */
	public default boolean allowsJournalAuthenticationForExternallyManagedAccounts() {
		// Externally managed accounts are kept out of Journal API authentication unless a manager
		// opts in by overriding this.
		return false;
	}
}
