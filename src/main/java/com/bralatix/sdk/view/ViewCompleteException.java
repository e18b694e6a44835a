package com.bralatix.sdk.view;

import com.bralatix.sdk.TractionRuntimeException;

/**
 * The <code>ViewCompleteException</code> exception is thrown by any code in a view <em>only</em>
 * when the view generation wants to halt immediately with <b>no further output</b>.
 * <p>
 * Since this an exception, code that catches any broad exception must be sure to rethrow this exception
 * and not try to log it.
 */
public final class ViewCompleteException extends TractionRuntimeException {
	private static final long serialVersionUID = -1039773991621744226L;

	public ViewCompleteException() {
		this("View complete.");
	}

	public ViewCompleteException(String msg) {
		super(msg, 0);
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
		// -1 is outside the HTTP status range of 100 to 599, so this exception never reports a
		// genuine status code.
		return -1;
	}
}
