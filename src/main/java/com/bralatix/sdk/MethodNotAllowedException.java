package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when the HTTP method of a request is not allowed for its target.
 */
public class MethodNotAllowedException extends MessageException {

    private static final long serialVersionUID = 3329035546254512870L;

    public MethodNotAllowedException(String message) {
        super(message);
    }

    @Override
    public int getHttpResponseStatusCode() {
        return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
    }
}
