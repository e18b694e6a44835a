package com.bralatix.sdk;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception specifying that the processed request was handled with a method that is not yet implemented.
 */
public final class MethodNotImplementedException extends MessageException {
    private static final long serialVersionUID = -6504440609300514762L;

    public MethodNotImplementedException() {
        super();
    }

    public MethodNotImplementedException(String errorMsg) {
        super(errorMsg);
    }

    public MethodNotImplementedException(Throwable cause) {
        super(cause);
    }

    public MethodNotImplementedException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Fixed at 501 and final, so subclasses or callers cannot change the status this exception
     * reports.
     */
    @Override
    public final int getHttpResponseStatusCode() {
        // HTTP 501 Not Implemented
        return HttpServletResponse.SC_NOT_IMPLEMENTED;
    }
}
