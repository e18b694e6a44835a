package com.bralatix.sdk.admin;

public class LabelNameManagementException extends AdminOperationException {
	private static final long serialVersionUID = 5942911037533329819L;

	/**
	 * Constructs an {@code LabelNameManagementException} with no detail message. A detail message is a String that describes this particular exception.
	 */
	public LabelNameManagementException() {
		super();
	}

	/**
	 * Constructs an {@code LabelNameManagementException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public LabelNameManagementException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code LabelNameManagementException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())} (which
	 * typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameManagementException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an {@code LabelNameManagementException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameManagementException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code LabelNameManagementException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public LabelNameManagementException(final String message, final int flags) {
		super(message, flags);
	}

	/**
	 * Constructs an {@code LabelNameManagementException} with the specified cause; the message and flags are not used.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public LabelNameManagementException(final String message, final Throwable cause, final int flags) {
		super(cause);
	}

	/**
	 * Walks the whole cause chain and returns the first LabelNameManagementException found,
	 * including subclasses such as LabelNameCreationException. If none is found, the deepest cause
	 * is wrapped, not e: a RuntimeException caused by an IOException gives a wrapper around the
	 * IOException. e must not be null.
	 */
	public static final LabelNameManagementException fromException(final Throwable e) {
		if (e instanceof LabelNameManagementException) {
			return (LabelNameManagementException) e;
		} else {
			final Throwable other = e.getCause();
			// A throwable with no cause ends the chain and becomes the wrapped cause.
			if (other != null) {
				return fromException(other);
			} else {
				return new LabelNameManagementException(e);
			}
		}
	}
}
