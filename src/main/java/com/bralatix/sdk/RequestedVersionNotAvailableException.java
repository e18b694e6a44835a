/*
 * Signals that a requested historical version cannot be retrieved; it adds no state or behaviour
 * of its own, and each constructor passes its arguments unchanged to the matching JournalException
 * constructor.
 */
package com.bralatix.sdk;

/**
 * Thrown when a historical attachment or ticket version cannot be retrieved for
 * some reason.
 *
 */
public final class RequestedVersionNotAvailableException extends JournalException {

	private static final long serialVersionUID = 8412724278912289217L;

	public RequestedVersionNotAvailableException() {
		super();
	}

	public RequestedVersionNotAvailableException(String aMessage) {
		super(aMessage);
	}

	public RequestedVersionNotAvailableException(Throwable aRootCause) {
		super(aRootCause);
	}

	public RequestedVersionNotAvailableException(String aMessage, Throwable aRootCause) {
		super(aMessage, aRootCause);
	}

	/**
	 * The int code is passed through as given; this class never reads or checks it.
	 */
	public RequestedVersionNotAvailableException(String aMessage, int aCode) {
		super(aMessage, aCode);
	}

	public RequestedVersionNotAvailableException(String aMessage, Throwable aRootCause, int aCode) {
		super(aMessage, aRootCause, aCode);
	}

}
