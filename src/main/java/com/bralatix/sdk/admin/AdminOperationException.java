/*
 * Abstract base for admin-operation failures. Its constructors forward to TractionException, and
 * both printStackTrace overrides print any cause's trace after the exception's own.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionException;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class AdminOperationException extends TractionException {

	private static final long serialVersionUID = 2953491943051737088L;

	public AdminOperationException() {
		super();
	}

	public AdminOperationException(String message) {
		super(message);
	}

	public AdminOperationException(Throwable cause) {
		super(cause);
	}

	public AdminOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdminOperationException(String message, int nonNlsMessageId) {
		super(message, nonNlsMessageId);
	}

	/**
	 * The message, cause and message id are all passed on.
	 */
	public AdminOperationException(String message, Throwable cause, int nonNlsMessageId) {
		super(message, cause, nonNlsMessageId);
	}

	/**
	 * True exactly when getCause is non-null; both printStackTrace overrides use this to decide
	 * whether to print the extra cause section.
	 */
	public boolean wrapsException () {
		return (getCause() != null);
	}

	@Override
	public void printStackTrace (PrintWriter w) {
		super.printStackTrace(w);
		if (wrapsException ()) {
			// The heading separates the cause's trace from the outer exception's trace in the
			// output.
			w.println ("Wrapped exception:");
			getCause().printStackTrace(w);
		}
	}

	@Override
	public void printStackTrace (PrintStream ps) {
		super.printStackTrace(ps);
		if (wrapsException ()) {
			ps.println ("Wrapped exception:");
			getCause().printStackTrace(ps);
		}
	}



}
