package com.bralatix.sdk.admin;

/**
 * Being a LabelNameManagementException, it is returned unchanged by
 * LabelNameManagementException.fromException when found in a cause chain, rather than wrapped.
 */
public class LabelNameCreationException extends LabelNameManagementException {
	private static final long serialVersionUID = -1911307379364396710L;

	/**
	 * Constructs an {@code LabelNameCreationException} with no detail message. A detail message is a String that describes this particular exception.
	 */
	public LabelNameCreationException() {
		super();
	}

	/**
	 * Constructs an {@code LabelNameCreationException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public LabelNameCreationException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code LabelNameCreationException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())} (which
	 * typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameCreationException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an {@code LabelNameCreationException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameCreationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code LabelNameCreationException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public LabelNameCreationException(final String message, final int flags) {
		// flags is passed to the superclass unchanged.
		super(message, flags);
	}

	/**
	 * Constructs an {@code LabelNameCreationException} with the specified cause; the message and flags are not used.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameCreationException(final String message, final Throwable cause, final int flags) {
		super(cause);
	}
}
