/*
 * Base submit failure that reports HTTP 400. fromException maps any throwable to this type or a
 * subtype.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SubmitException extends TractionException {

    private static final long serialVersionUID = 1968508557700378735L;

    /**
     * An existing SubmitException is returned as is, and an AuthenticationException is wrapped.
     * Anything else is replaced by its root cause, and the checks run again. For example, a
     * RuntimeException whose deepest cause is an AuthenticationException becomes a
     * SubmitAuthenticationException. Only the root is examined, so intermediate causes are
     * skipped.
     */
    public static final SubmitException fromException(Throwable e) {
		if (e instanceof SubmitException) {
			return (SubmitException)e;
		}
		if (e instanceof AuthenticationException) {
			return new SubmitAuthenticationException((AuthenticationException)e);
		}
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		// The root cause is taken as missing when it is null or is the throwable itself, and then
		// the throwable is wrapped directly.
		if (rootCause == null || rootCause == e) {
			return new SubmitException(e);
		}
		return fromException(rootCause);
	}

	public SubmitException() {
		super();
	}

	public SubmitException(String message) {
		super(message);
	}

	public SubmitException(Throwable cause) {
		super(cause);
	}

	public SubmitException(String message, Throwable cause) {
		super(message, cause);
	}

	public SubmitException(String message, int flags) {
		super(message, flags);
	}

	public SubmitException(String message, Throwable cause, int flags) {
		super(message, cause, flags);
	}

	/**
	 * Subclasses may override this, as SubmitAuthenticationException does with 401.
	 */
	@Override
	public int getHttpResponseStatusCode() {
		return HttpServletResponse.SC_BAD_REQUEST;
	}
	
}
