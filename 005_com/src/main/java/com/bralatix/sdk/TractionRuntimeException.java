package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A runtime exception carrying flags which control how it is presented and
 * reported.
 * <ul>
 * <li>The constructor allows the specification of two bit flags.
 * <li>The default is to set neither flag.
 * </ul>
 */
public class TractionRuntimeException extends RuntimeException implements HasResponseCode {
	
	private static final long serialVersionUID = 3862880775755968012L;
	
	/**
     * Flag which indicates the exception should not be reported.
     */
    private static final int SUPPRESS_BUGREPORT = 1;
    
    /**
     * Flag which indicates that the exception name should be suppressed.
     */
    private static final int SUPPRESS_EXCEPTION_NAME = 2;
    
    
    /**
     * The bitwise OR of the flags of this exception, 0 by default.
     */
    private final int flags;

    public TractionRuntimeException() {
        super();
        flags = 0;
    }

    public TractionRuntimeException(String message) {
        super(message);
        flags = 0;
    }

    public TractionRuntimeException(Throwable cause) {
        super(cause);
        flags = 0;
    }

    public TractionRuntimeException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public TractionRuntimeException(String message, int _flags) {
        super(message);
        flags = _flags;
    }

    /**
     * Creates an exception where specifying 0 as flags for the default, or bitwise OR
     * <ul>
     * <li>{@link #SUPPRESS_BUGREPORT} 
     * <li>{@link #SUPPRESS_EXCEPTION_NAME}
     * </ul>
     * @param message the message
     * @param cause the cause
     * @param _flags
     */
    public TractionRuntimeException(String message, Throwable cause, int _flags) {
        super(message, cause);
        flags = _flags;
    }

    /**
     * Returns true if the message is a "friendly" message, i.e. both the bug report
     * and the exception name are suppressed.
     */
    public final boolean isFriendlyMessage() {
        // 3 is SUPPRESS_BUGREPORT | SUPPRESS_EXCEPTION_NAME, so both flags must be set; either
        // alone is not friendly.
        return ((flags & (SUPPRESS_EXCEPTION_NAME | SUPPRESS_BUGREPORT)) == 3);
    }

    public final int getFlags() {
        return flags;
    }

    @Override
    public int getHttpResponseStatusCode() {
        // Errors that get reported map to 500; those with the bug report suppressed are treated as
        // the client's fault and map to 400.
        if (showBugReportLink()) {
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    /**
     * Returns true if this exception should be reported.
     */
    @Override
    public final boolean shouldBeReported() {
        // Reporting follows the same flag as the bug report link, so suppressing one suppresses
        // both.
        return showBugReportLink();
    }

    /**
     * Returns true if a bug report link should be in a friendly exception page, false otherwise.
     * @return see comment
     */
    public boolean showBugReportLink() {
        return ((flags & SUPPRESS_BUGREPORT) != SUPPRESS_BUGREPORT);
    }

    /**
     * Returns true unless {@link #SUPPRESS_EXCEPTION_NAME} is set.
     * @return true if the flags say to show the exception name
     */
    public boolean showExceptionName() {
        return ((flags & SUPPRESS_EXCEPTION_NAME) != SUPPRESS_EXCEPTION_NAME);
    }


    /**
     * Returns the specified exception if it is already a TractionRuntimeException. Otherwise returns the
     * TractionRuntimeException nearest the root of its cause chain, if any; otherwise, if there is a
     * distinct root cause, converts that instead; if not, wraps the specified throwable in a new
     * TractionRuntimeException.
     *
     * @param e
     * @return
     */
    public static final TractionRuntimeException fromException(Throwable e) {
        // Returned as is, keeping its flags.
        if ( e instanceof TractionRuntimeException ) {
            return (TractionRuntimeException)e;
        }
        // The TractionRuntimeException nearest the root of the cause chain is reused with its
        // flags, also when it has a cause of its own.
        Throwable[] chain = ExceptionUtils.getThrowables(e);
        for ( int i = chain.length - 1; i > 0; i-- ) {
            if ( chain[i] instanceof TractionRuntimeException ) {
                return (TractionRuntimeException)chain[i];
            }
        }
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        // ExceptionUtils gives the innermost cause, which is converted instead. The identity
        // check stops recursion on a throwable that is its own root.
        if ( rootCause != null && rootCause != e ) {
            return fromException(rootCause);
        }
        // A new wrapper has flags 0, so it shows the bug report link and is reported.
        return new TractionRuntimeException(e);
    }
}
