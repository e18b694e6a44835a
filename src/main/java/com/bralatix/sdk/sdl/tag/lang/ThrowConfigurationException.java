package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;

/**
 * Throw a ConfigurationException with an optional message attribute.
 * The default message is "Configuration error".
 */
public final class ThrowConfigurationException extends Throw {

    public ThrowConfigurationException(Configuration config) {
        super(config);
    }

    @Override
    protected final RuntimeException exception(Scope scope) {
        // Throws directly instead of returning, so the throw in eval is never reached for this
        // tag.
        throw new ConfigurationException(getMessage(scope, "Configuration error"));
    }
}
