/*
 * Exception for password-change failures, built on TractionException; most of its constructors
 * pass their arguments to the matching superclass constructor.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionException;

public class ChangePasswordException extends TractionException {

	/**
	 * A fixed serial id keeps serialized instances readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 5562900686979048641L;

	public ChangePasswordException() {
		super();
	}

	public ChangePasswordException(String message) {
		super(message);
	}

	public ChangePasswordException(Throwable cause) {
		super(cause);
	}

	public ChangePasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	public ChangePasswordException(String message, int nonNlsMessageId) {
		super(message, nonNlsMessageId);
	}

	public ChangePasswordException(String message, Throwable cause, int nonNlsMessageId) {
		super(cause);
	}
}
