/*
 * A TractionException subtype whose constructors hand a message, a cause or an error code up to
 * TractionException.
 */
package com.bralatix.sdk;

public class InvitationNotAllowedException extends TractionException {

    private static final long serialVersionUID = 5007653420726974861L;
    
    /**
     * Passes nothing up, so the implicit no-argument superclass constructor is used.
     */
    public InvitationNotAllowedException() {
    }

    public InvitationNotAllowedException(String message) {
        super(message);
    }

    public InvitationNotAllowedException(Throwable cause) {
        super(cause);
    }

    public InvitationNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public InvitationNotAllowedException(String message, int errorCode) {
        super(message, errorCode);
    }
    
    public InvitationNotAllowedException(String message, Throwable cause, int errorCode) {
        super(cause);
    }
}
