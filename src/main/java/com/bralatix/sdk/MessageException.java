package com.bralatix.sdk;

/**
 * Base class for exceptions that are reported to the client as messages rather than as unexpected failures. Subclasses may
 * override {@link #getHttpResponseStatusCode()} to choose the status code of the response.
 */
public class MessageException extends TractionRuntimeException {
    private static final long serialVersionUID = 9026525061276855513L;

    public MessageException() {
        // Passes 3 as flags with no message or cause, matching the flags the other constructors
        // pass.
        super(null, 3);
    }

    public MessageException(String errorMsg) {
        this(errorMsg, null);
    }

    public MessageException(Throwable cause) {
        this(null, cause);
    }

    /**
     * Every MessageException is built with flags 3, so all subclasses share the same flags.
     */
    public MessageException(String errorMsg, Throwable cause) {
        super(errorMsg, cause, 3);
    }
}
