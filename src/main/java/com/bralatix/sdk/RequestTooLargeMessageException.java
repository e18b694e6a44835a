package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Indicates that processing the current request has failed because too much data was provided
 * for a given server instance and operation, allowing a tighter-than-usual message to be provided
 * to the client and allowing a generation of a full stack to be bypassed.
 *
 */
public final class RequestTooLargeMessageException extends MessageException {

	private static final long serialVersionUID = -6814650591845127105L;

	/**
	 * Every constructor shares the fixed 413 status below.
	 */
	public RequestTooLargeMessageException() {
		super();
	}

	public RequestTooLargeMessageException(String message) {
		super(message);
	}
	
	public RequestTooLargeMessageException(Throwable cause) {
		super(cause);
	}

	public RequestTooLargeMessageException(String message, Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
		// request entity too large
		return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
	}
}
