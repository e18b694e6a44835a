package com.bralatix.sdk;

import com.bralatix.sdk.util.log.Debug;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletResponse;

/**
 * An exception thrown when a request for an Entry outside of the range of the
 * project is attempted. 
 */
public class EntryOutOfRangeException extends JournalException {
	
	private static final long serialVersionUID = -2453353039280331282L;

	/**
	 * Both numbers are formatted as strings, so the message gets no locale number grouping.
	 */
	public EntryOutOfRangeException(int cur, int max) {
		super((new MessageFormat(i18n.core("entry_out_of_range_exception_format"))).format(
				new Object[] { String.valueOf(cur), String.valueOf(max) }), 3);
	}
	
	public EntryOutOfRangeException() {
		super(i18n.core("entry_out_of_range_exception_Invalid_project"), 3);
	}
	
	public final void logForAlreadyValidatedId() {
		Debug.logError(this, "Unexpected exception loading an entry for already-validated ID");
	}
	
	@Override
	public final int getHttpResponseStatusCode() {
		// Reported to HTTP clients as not found.
		return HttpServletResponse.SC_NOT_FOUND;
	}
}
