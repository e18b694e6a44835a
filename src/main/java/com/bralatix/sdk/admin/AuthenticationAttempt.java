package com.bralatix.sdk.admin;

import java.util.Date;

/**
 * A single authentication attempt, recording when it happened and where it came from.
 */
public interface AuthenticationAttempt {

	/**
	* @return The moment based on the server's clock when the authentication
	* attempt was made.
	*/
	Date getDate();

	/**
	* @return The remote address from which the authentication attempt was made.
	*/
	String getRemoteAddress();

}
