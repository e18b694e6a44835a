package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when a request or operation arrives while the server is shutting down.
 */
public final class ServerShuttingDownException extends MessageException {

    private static final long serialVersionUID = 6931907468300455671L;

    public ServerShuttingDownException() {
        super("The server is shutting down.");
    }

    @Override
    public final int getHttpResponseStatusCode() {
        return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    }
}
