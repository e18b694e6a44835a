/*
 * Forwards every GetProperty request to one GetProperty held in a final field; wrap is a shorthand
 * for the constructor.
 */
package com.bralatix.sdk.props;

/**
 * convenience class capable of forwarding all {@link GetProperty} requests to another.
 */
public class StaticForwardingGetProperty extends ForwardingGetProperty {
    public static GetProperty wrap(GetProperty props) {
        return new StaticForwardingGetProperty(props);
    }
    
    /**
     * Set once by the constructor without a null check; delegate() returns it and toString embeds
     * it.
     */
    protected final GetProperty props;
    
    public StaticForwardingGetProperty(GetProperty props) {
        this.props = props;
    }
    
    @Override
    public String toString() {
        return "GetProperty: stat fwd {" + props + "}";
    }
    
    @Override
    protected final GetProperty delegate() {
        return props;
    }
    @Override
    protected final boolean isStaticallySpecifiedDelegate() {
        return true;
    }
}
