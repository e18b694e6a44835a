package com.bralatix.sdk.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Carries the per-rule messages shown to the user for a rejected password, alongside the usual
 * exception message. The list is copied both on the way in and on the way out, so neither the
 * caller's collection nor a returned list can change what the exception holds.
 */
public final class IllegalPasswordException extends SettingsChangeException {
	/** Serial Version UID. */
	private static final long serialVersionUID = -8476658123906960840L;

	/** The list of error messages displayed to the user when the provided login password deemed illegal. **/
	private List<String> errorMessages;

	/**
	 * Constructs an {@code IllegalPasswordException} with no detail message. A detail message is a String that
	 * describes this particular exception.
	 *
	 *
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final Collection<String> errorMessages) {
		super();

		// Copying a null errorMessages throws NullPointerException, so pass an empty collection
		// when there are no messages. Duplicates and the collection's iteration order are kept.
		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Constructs an {@code IllegalPasswordException} with the specified detail message. A detail message is a String
	 * that describes this particular exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final String message, final Collection<String> errorMessages) {
		super(message);

		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Constructs an {@code IllegalPasswordException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())}
	 * (which typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final Throwable cause, final Collection<String> errorMessages) {
		super(cause);

		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Constructs an {@code IllegalPasswordException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final String message, final Throwable cause, final Collection<String> errorMessages) {
		super(message, cause);

		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Constructs an {@code IllegalPasswordException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final String message, final int flags, final Collection<String> errorMessages) {
		super(message, flags);

		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Constructs an {@code IllegalPasswordException} with the specified cause; the message and flags are not used.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 * @param errorMessages
	 *          The list of error messages displayed to the user when the provided login password
	 *          deemed illegal.
	 */
	public IllegalPasswordException(final String message, final Throwable cause, final int flags, final Collection<String> errorMessages) {
		super(cause);

		this.errorMessages = new ArrayList<String>(errorMessages);
	}

	/**
	 * Returns a fresh copy on each call, so callers may sort or edit the result without affecting
	 * later callers.
	 */
	public final List<String> getErrorMessages() {
		return new ArrayList<String>(errorMessages);
	}
}
