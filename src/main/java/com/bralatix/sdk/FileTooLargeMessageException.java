package com.bralatix.sdk;

import com.google.common.annotations.Beta;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception thrown when a file being uploaded as the content of a {@link Message message} is too large.
 */
@Beta
public final class FileTooLargeMessageException extends MessageException
{
    /**
     * The serial form is fixed by this value; changing it breaks deserialization of instances
     * written with the old value.
     */
    private static final long serialVersionUID = -4135552264235944955L;

    /**
     * Creates a new {@link FileTooLargeMessageException} without a message or cause.
     */
    public FileTooLargeMessageException() {
        // Carries neither a message nor a cause; the status code still comes from
        // getHttpResponseStatusCode, so callers get 413 either way.
        super();
    }

    /**
     * Creates a new {@link FileTooLargeMessageException}. For introspection and debugging purposes, it generally is
     * useful to provide a descriptive exception message via a longer-lived String.
     * 
     * @param message The exception message to explain the nature of the exception.
     */
    public FileTooLargeMessageException(String message) {
        // Only the message is passed on; the cause stays unset.
        super(message);
    }

    /**
     * Creates a new {@link FileTooLargeMessageException}. This exception should be used to wrap an underlying
     * {@link Throwable} which was the original cause of the error condition. This allows intermediate code to catch and
     * log exceptions that may inhibit the application from completing some task, while deferring inspection of the
     * {@link Throwable}s that are the root cause of the error condition.
     * 
     * @param cause The original cause of the error condition.
     */
    public FileTooLargeMessageException(Throwable cause) {
        // The cause is wrapped as is, so callers can still reach the underlying failure through
        // getCause.
        super(cause);
    }

    /**
     * Creates a new {@link FileTooLargeMessageException} with the specified cause and message.
     * 
     * @see MessageException#MessageException(String)
     * @see MessageException#MessageException(Throwable)
     */
    public FileTooLargeMessageException(String message, Throwable cause) {
        // Both values go straight to MessageException, so message and cause behave exactly as in
        // the parent class.
        super(message, cause);
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * <b>Note:</b> This exception always returns HTTP 413 since this is an "entity too
     * large" type result.
     */
    @Override
    public final int getHttpResponseStatusCode() {
        // The value is fixed and the method is final, so every instance reports 413 no matter
        // which constructor built it or what cause it wraps.
        return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
    }
}
