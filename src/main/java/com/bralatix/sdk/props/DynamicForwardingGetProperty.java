/*
 * GetProperty that asks its supplier for a delegate on every forwarded call, falling back to
 * SimpleProperties.emptyGetProperty when the supplier yields null. Reads therefore never fail
 * because of a missing delegate; they see an empty property set.
 */
package com.bralatix.sdk.props;

import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Supplier;

public class DynamicForwardingGetProperty extends ForwardingGetProperty {

    /**
     * Static factory equivalent to the constructor, typed as plain GetProperty.
     */
    public static final GetProperty wrap(Supplier<? extends GetProperty> provider) {
        return new DynamicForwardingGetProperty(provider);
    }
    
    protected final Supplier<? extends GetProperty> provider;
    
    public DynamicForwardingGetProperty(Supplier<? extends GetProperty> provider) {
        this.provider = provider;
    }

    @Override
    public String toString() { return "GetProperty dyn fwd {"+this.provider+" -> "+this.provider.get()+"}"; }
    
    @Override
    protected final GetProperty delegate() {
        return ObjectsUtil.defaultIfNull(this.provider.get(), SimpleProperties::emptyGetProperty);
    }
}
