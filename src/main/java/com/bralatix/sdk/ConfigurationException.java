package com.bralatix.sdk;

/**
 * Thrown when a configuration (SDL, settings, plug-in or server configuration) is missing or not valid.
 */
public class ConfigurationException extends TractionRuntimeException {

    private static final long serialVersionUID = -6172384400957204215L;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(String message, int flags) {
        super(message, flags);
    }

    public ConfigurationException(String message, Throwable cause, int flags) {
        super(message, cause, flags);
    }
}
