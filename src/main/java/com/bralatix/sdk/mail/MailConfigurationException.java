/*
 * Mail-specific ConfigurationException whose constructors pass the message and the cause on to the
 * superclass.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.ConfigurationException;

/**
 * Thrown by mail configuration classes.
 */
public class MailConfigurationException extends ConfigurationException {
    private static final long serialVersionUID = 6751076341464956620L;

    public MailConfigurationException() {
    }

    public MailConfigurationException(String message) {
        super(message);
    }

    public MailConfigurationException(Throwable cause) {
        super(cause);
    }

    public MailConfigurationException(String message, Throwable cause) {
        // Delegates to the three-argument constructor with flags set to 0.
        this(message, cause, 0);
    }

    public MailConfigurationException(String message, int flags) {
        super(message);
    }

    public MailConfigurationException(String message, Throwable cause, int flags) {
        super(message, cause);
    }
}
