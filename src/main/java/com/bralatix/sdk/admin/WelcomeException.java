package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionRuntimeException;

import javax.servlet.http.HttpServletResponse;

/**
 * Raised when access is denied because the user is in the "Welcome" state.
 */
public final class WelcomeException extends TractionRuntimeException {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 2375501372711671150L;

    /**
     * Default constructor.
     */
    public WelcomeException() {

        // The message text comes from the Welcome security violation type, and the disposition
        // code is 3.
        super(SecurityViolationType.Welcome.getMessage().toString(), 3);
    }

    /**
     * Results in a 401.
     * 
     * @see com.bralatix.sdk.TractionRuntimeException#getHttpResponseStatusCode()
     */
    @Override
    public final int getHttpResponseStatusCode() {

        // The response status is always 401, whatever message was given.
        return HttpServletResponse.SC_UNAUTHORIZED;
    }
}
