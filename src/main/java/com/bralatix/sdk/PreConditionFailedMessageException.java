/*
 * Message exception that sets the response status to HTTP 412 when a precondition-matching check
 * fails. Each constructor forwards its arguments unchanged to MessageException.
 */
package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception specifying that a required precondition-matching check has failed.
 */
public final class PreConditionFailedMessageException extends MessageException {
    private static final long serialVersionUID = 1184638498215095153L;

    public PreConditionFailedMessageException() {
        super();
    }

    public PreConditionFailedMessageException(String errorMsg) {
        super(errorMsg);
    }

    public PreConditionFailedMessageException(Throwable cause) {
        super(cause);
    }

    public PreConditionFailedMessageException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Replaces the inherited status code, so any code that reads getHttpResponseStatusCode on this
     * exception gets 412.
     */
    @Override
    public final int getHttpResponseStatusCode() {
        // HTTP 412 Precondition Failed
        return HttpServletResponse.SC_PRECONDITION_FAILED;
    }
}
