package com.bralatix.sdk.mail;

import com.bralatix.sdk.TractionException;

/**
 * Thrown when a mail message cannot be built, read or sent.
 */
public class MessagingException extends TractionException {

    private static final long serialVersionUID = 8018937215262946121L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
