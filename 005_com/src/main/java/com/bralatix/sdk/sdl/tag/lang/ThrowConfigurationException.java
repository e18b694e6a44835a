/*
 * Throw tag variant whose exception hook raises a ConfigurationException carrying the message
 * attribute, defaulting to "Configuration error".
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;

/**
 * Throws a {@link ConfigurationException}.
 *
 */
public final class ThrowConfigurationException extends Throw {

    @Override
    protected final RuntimeException exception(Scope scope) {
        throw new ConfigurationException(getMessage(scope, "Configuration error"));
    }
    
}
