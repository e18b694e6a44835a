package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionException;

/**
 * Unlike the password and user-name exceptions in this package, this is not a
 * SettingsChangeException, so handlers for settings changes do not catch it. It is also not final.
 */
public class InvalidPasswordResetRequestException extends TractionException {
	/** Serial Version UID. */
	private static final long serialVersionUID = -9216346589803303598L;

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with no detail message. A detail message is a String that describes this particular exception.
	 */
	public InvalidPasswordResetRequestException() {
		super();
	}

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with the specified detail message. A detail message is a String that describes this particular
	 * exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public InvalidPasswordResetRequestException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())}
	 * (which typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public InvalidPasswordResetRequestException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public InvalidPasswordResetRequestException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with the specified detail message. A detail message is a String that describes this particular
	 * exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public InvalidPasswordResetRequestException(final String message, final int flags) {
		// flags goes to TractionException unchanged.
		super(message, flags);
	}

	/**
	 * Constructs an {@code InvalidPasswordResetRequestException} with the specified detail message. A detail message is a String that describes this particular
	 * exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public InvalidPasswordResetRequestException(final String message, final Throwable cause, final int flags) {
		// Unlike the same-shaped constructors of the sibling exceptions, this one passes message,
		// cause and flags all to the superclass.
		super(message, cause, flags);
	}
}
