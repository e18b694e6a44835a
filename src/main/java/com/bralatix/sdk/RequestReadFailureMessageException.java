package com.bralatix.sdk;

/**
 * Indicates that processing the current request has failed due to some issue with the incoming data,
 * allowing an operation-specific summary to be passed to the client and generation of a useful stack
 * to be bypassed.
 *
 */
public final class RequestReadFailureMessageException extends MessageException {

	private static final long serialVersionUID = 2778570415283180910L;

	/**
	 * The no-argument and cause-only forms leave the message to MessageException.
	 */
	public RequestReadFailureMessageException() {
		super();
	}

	public RequestReadFailureMessageException(String message) {
		super(message);
	}
	
	public RequestReadFailureMessageException(Throwable cause) {
		super(cause);
	}

	public RequestReadFailureMessageException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
