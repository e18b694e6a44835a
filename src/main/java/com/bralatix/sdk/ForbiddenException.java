package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when an operation is refused outright, whoever is logged in.
 */
public class ForbiddenException extends MessageException {

    private static final long serialVersionUID = -1412946839624398713L;

    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String message) {
        super(message);
    }

    public ForbiddenException(Throwable cause) {
        super(cause);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getHttpResponseStatusCode() {
        return HttpServletResponse.SC_FORBIDDEN;
    }
}
