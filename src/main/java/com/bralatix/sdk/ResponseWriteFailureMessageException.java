package com.bralatix.sdk;

/**
 * Indicates that the response has failed to write correctly, allowing an operation-specific summary
 * to be passed to the server log and generation of a full stack to be bypassed.
 *
 */
public final class ResponseWriteFailureMessageException extends MessageException {

	private static final long serialVersionUID = 1298208282985904871L;

	/**
	 * These constructors add nothing to MessageException; this type keeps the status code it
	 * inherits.
	 */
	public ResponseWriteFailureMessageException() {
		super();
	}

	public ResponseWriteFailureMessageException(String message) {
		super(message);
	}
	
	public ResponseWriteFailureMessageException(Throwable cause) {
		super(cause);
	}

	public ResponseWriteFailureMessageException(String message, Throwable cause) {
		super(message, cause);
	}

}
