package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when the current request was interrupted.
 *
 */
public final class RequestInterruptedException extends MessageException {

	private static final long serialVersionUID = -8225602376738962989L;

	public RequestInterruptedException(String message) {
		// Every message is prefixed, so callers pass only the detail.
		super("Your request was interrupted: " + message);
	}

	@Override
	public final int getHttpResponseStatusCode() {
		// internal server error
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}
}
