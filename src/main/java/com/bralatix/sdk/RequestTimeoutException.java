package com.bralatix.sdk;

import com.bralatix.sdk.util.ThreadLocalData;

import javax.servlet.http.HttpServletResponse;

/**
 * Signals that the request was interrupted for reaching a timeout.
 *
 */
public class RequestTimeoutException extends MessageException {
	
	private static final long serialVersionUID = 3707461594329211705L;

	/**
	 * Captured at construction, so it describes the thread's state when the timeout was raised,
	 * not when the exception was caught.
	 */
	private final String threadStatusDetails;
	
	public RequestTimeoutException(String message) {
		super(message);
		this.threadStatusDetails = ThreadLocalData.getThreadStatusDetails();
	}
	
	public RequestTimeoutException() {
		// Delegates so the default message also records the thread status.
		this("Sorry, but your request has timed out.");
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
		// internal server error
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	/**
	 * Returns the details of the thread status captured when this exception was created.
	 * <p />
	 * This <em>may</em> not always be available.
	 * 
	 * @return the status details
	 */
	public final String getStatusDetails() {
		return threadStatusDetails;
	}
	
}
