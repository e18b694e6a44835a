package com.bralatix.sdk.admin;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class JournalCreationException extends AdminOperationException {
	/** Serial Version UID. */
	private static final long serialVersionUID = 8714951474520854644L;

	/**
	 * Constructs an {@code JournalCreationException} with no detail message. A detail message is a String that describes this particular exception.
	 */
	public JournalCreationException() {
		super();
	}

	/**
	 * Constructs an {@code JournalCreationException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public JournalCreationException(final String message) {
		super(message);
	}

	/**
	 * Constructs an {@code JournalCreationException} with the specified cause and a detail message of {@code (cause==null ? null : cause.toString())} (which
	 * typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public JournalCreationException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs an {@code JournalCreationException} with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public JournalCreationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an {@code JournalCreationException} with the specified detail message. A detail message is a String that describes this particular exception.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 */
	public JournalCreationException(final String message, final int flags) {
		super(message, flags);
	}

	/**
	 * Constructs an {@code JournalCreationException} with the specified cause; the message and flags are not used.
	 *
	 *
	 * @param message
	 *          the String that contains a detailed message
	 * @param cause
	 *          the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and indicates that the cause is
	 *          nonexistent or unknown.)
	 */
	public JournalCreationException(final String message, final Throwable cause, final int flags) {
		super(cause);
	}

	/**
	 * Turns any throwable into a JournalCreationException. e is returned as is if it already is
	 * one. Otherwise only the root cause is examined, so one in the middle of the chain is not
	 * found. The result wraps the root cause, not e: an IOException caused by a SQLException
	 * yields a JournalCreationException whose cause is the SQLException.
	 */
	public static final JournalCreationException fromException(final Throwable e) {
		if (e instanceof JournalCreationException) {
			return (JournalCreationException) e;
		} else {
			final Throwable rootCause = ExceptionUtils.getRootCause(e);
			// A null root or e itself both mean e has no deeper cause, so e is wrapped directly.
			// The recursion always ends on the next call, because the root cause has nothing
			// beneath it.
			if (rootCause == null || rootCause == e) {
				return new JournalCreationException(e);
			} else {
				return fromException(rootCause);
			}
		}
	}
}
