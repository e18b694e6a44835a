package com.bralatix.sdk.admin;

import java.util.Date;

/**
 * The self-referencing type parameter lets getLoginKey return a key typed to the concrete login
 * class, so LoginKey.getLogin gives back that class without a cast.
 */
public interface Login<L extends Login<L>> {

	/**
	 * Returns the principal used to log in. May be null if the principal was not
	 * explicitly set and could not be lazy-loaded from the username.
	 * 
	 * @return the principal.
	 */
	public Principal getPrincipal();

	/**
	 * Sets the principal for this user account.
	 * 
	 * @param principal
	 *          the principal.
	 */
	public void setPrincipal(final Principal principal);

	/**
	 * Gets the user's login name.
	 * 
	 * @return the username.
	 */
	public String getUsername();

	/**
	 * Changes the user's login name.
	 * 
	 * @param username
	 *          the new name.
	 */
	public void setUsername(final String username);

	/**
	 * Gets the password that was provided
	 * 
	 * @return the password.
	 */
	public char[] getPassword();

	/**
	 * Gets the token provided
	 * 
	 * @return the token.
	 */
	public String getToken();

	/**
	 * Get the client certificate.
	 * 
	 * @return client certificate
	 */
	public ClientCertificate getClientCertificate();

	/**
	 * Sets the time that this account was last authenticated.
	 * 
	 * @param lastSignedIn
	 */
	public void setLastAuthenticated(final Date lastSignedIn);

	/**
	 * Gets the time that this account was last authenticated or null if it has
	 * not yet been authenticated.
	 * 
	 * @return time that this account was last authenticated or null if it has not
	 *         yet been authenticated.
	 */
	public Date getLastAuthenticated();

	/**
	 * Gets the cookie duration that was selected.
	 * 
	 * @return the cookie duration set during user account selection.
	 */
	public long getDuration();

	/**
	 * Sets the cookie duration.
	 * 
	 * @param duration
	 */
	public void setDuration(final long duration);

	/**
	 * Gets the login key for this user account.
	 * 
	 * @return the login key.
	 */
	public LoginKey<L> getLoginKey();

	public boolean isOnlyIpAddress();

	/**
	 * Gets if the cookie duration should persist beyond the current browser
	 * session.
	 * 
	 * @return if the duration should persist beyond the current browser session.
	 */
	public boolean isRememberMe();
	
	/**
	 * Defaults to false. An implementation returns true to ask for revalidation whenever it is
	 * loaded from a session.
	 */
	default boolean mustRevalidateWhenLoadedFromSession()
	{
		return false;
	}
	
	/**
	 * Returns the session ID from a third-party application managing the current user's 
	 * identity and session (if known).
	 * 
	 * May be null if the session ID is unknown or does not apply.
	 */
	default String getExternalSessionId()
	{
		return null;	
	}
}
