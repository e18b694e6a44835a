/*
 * Forwards every PropStore request to one PropStore held in a final field; wrap is a shorthand for
 * the constructor.
 */
package com.bralatix.sdk.props;

/**
 * convenience class capable of forwarding all {@link PropStore} requests to another.
 */
public class StaticForwardingPropStore extends ForwardingPropStore {
    public static PropStore wrap(PropStore props) {
        return new StaticForwardingPropStore(props);
    }
    
    protected final PropStore props;
    
    public StaticForwardingPropStore(PropStore props) {
        this.props = props;
    }
    
    @Override
    public String toString() {
        return "PropStore: stat fwd {" + props + "}";
    }
    
    @Override
    protected final PropStore delegate() {
        return props;
    }
    /**
     * Reports true because props is final and is fixed for the life of this object.
     */
    @Override
    protected final boolean isStaticallySpecifiedDelegate() {
        return true;
    }
}
