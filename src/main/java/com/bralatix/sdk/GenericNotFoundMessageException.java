package com.bralatix.sdk;

/**
 * Generic exception for an action requested on an object which cannot be found.
 */
public final class GenericNotFoundMessageException extends NotFoundMessageException {

	/**
	 * Fixed serial version so that serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -3083720256915969657L;

	/**
	 * Creates the exception without a message.
	 */
	public GenericNotFoundMessageException() {
		// All four constructors pass straight to NotFoundMessageException, so message and cause
		// handling is the parent's.
		super();
	}

	/**
	 * Creates the exception with a message.
	 * @param message An informative error message to display to users.
	 */
	public GenericNotFoundMessageException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with a cause.
	 * @param cause The underlying cause of this exception.
	 */
	public GenericNotFoundMessageException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates the exception with a message and a cause.
	 * @param message An informative error message to display to users.
	 * @param cause The underlying cause of this exception.
	 */
	public GenericNotFoundMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
