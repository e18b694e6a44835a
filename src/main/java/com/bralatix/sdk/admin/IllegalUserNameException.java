package com.bralatix.sdk.admin;

/**
 * An exception that is thrown when a user directory refuses to allow a user name to exist in a context or in the directory at all.
 *
 */
public final class IllegalUserNameException extends SettingsChangeException {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1917038644395360412L;

	/**
	 * Constructs an {@code IllegalUserNameException} with no detail message. A detail message is a String that describes this particular exception.
	 */
	public IllegalUserNameException() {
		super();
	}

	/**
	 * Constructs an {@code IllegalUserNameException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public IllegalUserNameException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code IllegalUserNameException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())} (which
	 * typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public IllegalUserNameException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an {@code IllegalUserNameException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public IllegalUserNameException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code IllegalUserNameException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public IllegalUserNameException(final String message, final int flags) {
		// flags is handed unchanged to SettingsChangeException; this class gives it no meaning of
		// its own.
		super(message, flags);
	}

	/**
	 * Constructs an {@code IllegalUserNameException} with the specified cause; the message and flags are not used.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public IllegalUserNameException(final String message, final Throwable cause, final int flags) {
		super(cause);
	}

}
