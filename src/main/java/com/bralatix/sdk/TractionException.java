/*
 * Checked exception that maps itself to an HTTP status and carries bit flags for how it is shown
 * and reported. Flags are fixed at construction. They decide whether a bug-report link is shown,
 * which also drives shouldBeReported and the choice of 500 or 400. They also decide whether the
 * exception name is shown and whether the message counts as friendly. bail rethrows the exception
 * wrapped in an unchecked TractionRuntimeException.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.http.HasResponseCode;

import javax.servlet.http.HttpServletResponse;

public class TractionException extends Exception implements HasResponseCode {
	private static final long serialVersionUID = 3928720284557024741L;

	public static final int NO_RED_BUG_REPORT = 0x1;
	public static final int NO_XCP_NAME = 0x2;
	/**
	 * Equals NO_RED_BUG_REPORT | NO_XCP_NAME, so passing it sets both bits. isFriendlyMessage is
	 * true only when both bits are set: flags 0x1 is not friendly, yet it still hides the
	 * bug-report link.
	 */
	public static final int FRIENDLY_MSG = 0x3;

	private int flags;

	/**
	 * Null means no error and yields 200. A HasResponseCode picks its own code, and anything else
	 * gives 500.
	 */
	public static final int getDefaultHttpResponseStatusCodeForError(Throwable e) {

		if (e == null)
			return HttpServletResponse.SC_OK;
		if (e instanceof HasResponseCode)
			return ((HasResponseCode) e).getHttpResponseStatusCode();

		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	public static final boolean isFriendly(Throwable e) {

		if (e instanceof TractionException)
			return ((TractionException) e).isFriendlyMessage();

		if (e instanceof TractionRuntimeException)
			return ((TractionRuntimeException) e).isFriendlyMessage();

		return false;
	}

	public TractionException() {
		super();
		this.flags = 0;
	}

	public TractionException(String message) {
		super(message);
		this.flags = 0;
	}

	public TractionException(Throwable cause) {
		super(cause);
		this.flags = 0;
	}

	public TractionException(String message, Throwable cause) {
		this(message, cause, 0);
	}

	public TractionException(String message, int flags) {
		super(message);
		this.flags = flags;
	}

	public TractionException(String message, Throwable cause, int flags) {
		super(message, cause);
		this.flags = flags;
	}

	public final boolean isFriendlyMessage() {
		return (flags & FRIENDLY_MSG) == FRIENDLY_MSG;
	}

	public final int getFlags() {
		return flags;
	}

	public final void bail() throws TractionRuntimeException {
		throw getExceptionForBail();
	}

	protected TractionRuntimeException getExceptionForBail() {
		return new TractionRuntimeException(this);
	}

	@Override
	public int getHttpResponseStatusCode() {
		if (showBugReportLink())
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		return HttpServletResponse.SC_BAD_REQUEST;
	}

	@Override
	public final boolean shouldBeReported() {
		return showBugReportLink();
	}

	public boolean showBugReportLink() {
		return (flags & NO_RED_BUG_REPORT) == 0;
	}

	public boolean showExceptionName() {
		return (flags & NO_XCP_NAME) == 0;
	}
}
