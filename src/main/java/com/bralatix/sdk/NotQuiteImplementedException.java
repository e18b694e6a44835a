package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception specifying that a feature has not (yet) been implemented to a sufficient level of quality for it to be exposed to
 * client requests.
 */
public final class NotQuiteImplementedException extends TractionRuntimeException {
    private static final long serialVersionUID = 8087324169348962541L;

    public NotQuiteImplementedException() {
        super();
    }

    public NotQuiteImplementedException(String errorMsg) {
        super(errorMsg);
    }

    public NotQuiteImplementedException(Throwable cause) {
        super(cause);
    }

    public NotQuiteImplementedException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * These constructors let callers choose the flags, unlike MessageException, which always
     * passes 3.
     */
    public NotQuiteImplementedException(String errorMsg, int flags) {
        super(errorMsg, flags);
    }

    public NotQuiteImplementedException(String errorMsg, Throwable cause, int flags) {
        super(errorMsg, cause, flags);
    }

    @Override
    public final int getHttpResponseStatusCode() {
        // HTTP 500 Internal Server Error
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
