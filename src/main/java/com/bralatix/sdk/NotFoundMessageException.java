/*
 * Abstract base for not-found errors; each constructor forwards its arguments unchanged to
 * MessageException, and every concrete subclass reports HTTP 404 through the final status
 * override.
 */
package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception specifying that a requested entity could not be found.
 */
public abstract class NotFoundMessageException extends MessageException {
    private static final long serialVersionUID = 5366183905582906063L;

    public NotFoundMessageException() {
        super();
    }

    public NotFoundMessageException(String errorMsg) {
        super(errorMsg);
    }

    public NotFoundMessageException(Throwable cause) {
        super(cause);
    }

    public NotFoundMessageException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Final, so no subclass can report a status other than 404.
     */
    @Override
    public final int getHttpResponseStatusCode() {
        // HTTP 404 Not Found
        return HttpServletResponse.SC_NOT_FOUND;
    }
}
