/*
 * Exception for a bad message header that puts the header's name and value in front of the message
 * text.
 */
package com.bralatix.sdk.mail;

import javax.mail.Header;

/**
 * This exception indicates a problem with a message header.
 */
public final class HeaderException extends MessagingException {
    private static final long serialVersionUID = 4404119094227463967L;

    /**
     * Example: name Subject, value x and message bad give "Subject: x -- bad". A null name is
     * shown as "header", and a null value as "(no value)". A null header, or a header with both
     * parts null, leaves the message unchanged.
     */
    private static final String createMessage(Header header, String message) {
        if (header == null)
            return message;
        String name = header.getName();
        String value = header.getValue();
        if (name == null) {
            if (value == null)
                return message;
            return "header: " + value + " -- " + message;
        } else if (value == null) {
            return name + ": " + "(no value)" + " -- " + message;
        } else {
            return name + ": " + value + " -- " + message;
        }
    }

    private final Header header;
    
    public HeaderException(Header header, String message) {
        super(createMessage(header, message));
        this.header = header;
    }

    public final Header getHeader() {
        return header;
    }
}
