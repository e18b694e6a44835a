/*
 * Configuration that calls its supplier for a fresh delegate on every forwarded call, so it always
 * reflects whatever the supplier currently returns; a null result throws NullPointerException
 * instead of being forwarded.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.Configuration;

import java.util.Objects;
import java.util.function.Supplier;

public class DynamicForwardingConfiguration extends ForwardingConfiguration {
    protected final Supplier<? extends Configuration> provider;
    
    public DynamicForwardingConfiguration(Supplier<? extends Configuration> provider) {
        this.provider = provider;
    }

    @Override
    public String toString() { return "Configuration dyn fwd {"+this.provider+" -> "+this.provider.get()+"}"; }
    
    @Override
    protected final Configuration delegate() {
        return Objects.requireNonNull(this.provider.get(), "dynamic delegate Configuration");
    }
}
