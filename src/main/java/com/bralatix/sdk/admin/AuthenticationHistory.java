package com.bralatix.sdk.admin;

/**
 * Summary of a principal's recent successful and failed authentication attempts.
 */
public interface AuthenticationHistory {

	/**
	* @return The most recent successful authentication attempt.
	*/
	AuthenticationAttempt getMostRecentSuccessfulAttempt();

	/**
	* @return The most recent failed authentication attempt.
	*/
	AuthenticationAttempt getMostRecentFailedAttempt();

	/**
	* @return The number of failed attempts made since the most recent successful authentication attempt.
	*/
	int getFailedAttemptsSinceMostRecentSuccessfulAttempt();

	/**
	* @return The authentication attempt immediately before the most recent successful authentication attempt.
	*/
	AuthenticationAttempt getPreviousSuccessfulAttempt();

	/**
	* @return The authentication attempt immediately before the most recent failed authentication attempt.
	*/
	AuthenticationAttempt getPreviousFailedAttempt();

	/**
	* @return The number of failed attempts that took place between the most
	* recent and the previous successful authentication attempts.
	*/
	int getFailedAttemptsBetweenSuccessfulAttempts();

}
