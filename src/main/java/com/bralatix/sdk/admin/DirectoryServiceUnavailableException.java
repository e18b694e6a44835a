package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionRuntimeException;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when a user directory service (LDAP, Kerberos, ...) cannot be reached.
 */
public class DirectoryServiceUnavailableException extends TractionRuntimeException {

    private static final long serialVersionUID = -7706305441263598845L;

    public DirectoryServiceUnavailableException(Throwable cause) {
        super(cause);
    }

    public DirectoryServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getHttpResponseStatusCode() {
        return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    }
}
