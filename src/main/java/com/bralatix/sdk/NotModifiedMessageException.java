/*
 * Message exception that sets the response status to HTTP 304 when a requested entity has not
 * changed. Its four constructors pass their arguments straight to MessageException.
 */
package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception specifying that a requested entity has not been modified.
 */
public final class NotModifiedMessageException extends MessageException {
    private static final long serialVersionUID = 1774434870282387516L;

    public NotModifiedMessageException() {
        super();
    }

    public NotModifiedMessageException(String errorMsg) {
        super(errorMsg);
    }

    public NotModifiedMessageException(Throwable cause) {
        super(cause);
    }

    public NotModifiedMessageException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Replaces the inherited status code, so any code that reads getHttpResponseStatusCode on this
     * exception gets 304.
     */
    @Override
    public final int getHttpResponseStatusCode() {
        // HTTP 304 Not Modified
        return HttpServletResponse.SC_NOT_MODIFIED;
    }
}
