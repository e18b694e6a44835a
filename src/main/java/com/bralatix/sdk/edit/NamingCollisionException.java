package com.bralatix.sdk.edit;

/**
 * Thrown when a page name asked for is already taken.
 */
public class NamingCollisionException extends SubmitException {

    private static final long serialVersionUID = -2030757196330880147L;

    public NamingCollisionException(String message) {
        // The message is meant for the user.
        super(message, FRIENDLY_MSG);
    }
}
