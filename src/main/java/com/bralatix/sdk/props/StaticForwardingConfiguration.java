/*
 * Forwards every Configuration request to one Configuration fixed at construction; delegate()
 * always returns that field.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.Configuration;

/**
 * convenience class capable of forwarding all {@link Configuration} requests to another.
 */
public class StaticForwardingConfiguration extends ForwardingConfiguration {
    protected final Configuration config;
    
    public StaticForwardingConfiguration(Configuration config) {
        this.config = config;
    }
    
    @Override
    public String toString() {
        return "Configuration: stat fwd {" + config + "}";
    }
    
    @Override
    protected final Configuration delegate() {
        return config;
    }
    /**
     * Reports true because the target lives in a final field and is never reassigned.
     */
    @Override
    protected final boolean isStaticallySpecifiedDelegate() {
        return true;
    }
}
