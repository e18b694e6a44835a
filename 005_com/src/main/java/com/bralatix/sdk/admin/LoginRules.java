package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "login")
public interface LoginRules {


	public abstract boolean allowPasswordRecovery();

	/**
	 * The rule can also be read under the listed alias tags, so templates using either name get
	 * the same value.
	 */
	@SDL(aliases = "login.allowpersistent:login.allowrememberme")
	public abstract boolean allowPersistent();

	/**
	 * Whether authentication may identify a user by their IP address entry. If so, no other mechanism is required. It is assumed that a candidate IP address entry
	 * will be validated before this is called.
	 */
	public abstract boolean allowIpBased();

	public abstract boolean ipBased();

	/**
	 * Gets the default cookie duration in seconds. This setting determines
	 * whether a user stays logged in after closing their browser.
	 * 
	 * @see UserDirectoryLoginManager#DURATION_SESSION
	 * @see UserDirectoryLoginManager#DURATION_REMEMBER
	 * @return a non-negative value that is used as the default duration.
	 */
	public abstract int defaultCookieDuration();

	/**
	 * Gets the default cookie duration in seconds as set when the "remember me"
	 * option is checked. A value of 0 indicates the user will not be remembered.
	 * A value of -1 indicates the user will stay logged in until they explicitly
	 * sign out.
	 * 
	 * @see UserDirectoryLoginManager#DURATION_SESSION
	 * @see UserDirectoryLoginManager#DURATION_REMEMBER
	 * @return the default cookie duration for "remember me."
	 */
	@SDL(aliases = "login.defaultpersistentcookieduration:login.rememberme")
	public abstract int defaultPersistentCookieDuration();

	/**
	 * The custom message to show when the user has not yet registered for an
	 * account.
	 * 
	 * @return the message, which may be null.
	 */
	public abstract String getMessage();

	/**
	 * The message given to users whose registrations were rejected.
	 * 
	 * @return message to show rejected users.
	 */
	@SDL(aliases = "login.rejectionmessage:login.rejection.message")
	public abstract String getRejectionMessage();

	/**
	 * Unlike the other rules here, which take no arguments, the self-registration rules depend on
	 * the context passed in.
	 */
	@SDL(tag = "selfregistration")
	public abstract SelfRegistrationRules getSelfRegistrationRules(Context context);
}
