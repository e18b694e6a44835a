package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.TractionException;

/**
 * Thrown when a request received by an external authentication redirect handler
 * turns out to be a logout request and not a login request.
 */
@Beta
public final class ExternalAuthenticationServiceLogoutRequestException extends TractionException {

    public ExternalAuthenticationServiceLogoutRequestException() {
        // The second argument is passed through to TractionException unchanged.
        super("This request is a logout request, not a login request.", 3);
    }

    @Override
    public final int getHttpResponseStatusCode() {
        // This exception is used as a control-flow signal; the caller catches it and handles the
        // logout rather than mapping it to an HTTP status.
        return (-1);
    }
    
    
}
