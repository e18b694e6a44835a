/*
 * Forwards every GetPutProperty request to one GetPutProperty held in a final field; wrap is a
 * shorthand for the constructor.
 */
package com.bralatix.sdk.props;

/**
 * convenience class capable of forwarding all {@link GetPutProperty} requests to another.
 */
public class StaticForwardingGetPutProperty extends ForwardingGetPutProperty {
    public static GetPutProperty wrap(GetPutProperty props) {
        return new StaticForwardingGetPutProperty(props);
    }
    
    protected final GetPutProperty props;
    
    public StaticForwardingGetPutProperty(GetPutProperty props) {
        this.props = props;
    }
    
    @Override
    public String toString() {
        // Reads the target through delegate(), which returns props, so the output shows the same
        // object reads and writes go to.
        return "GetPutProperty: stat fwd {" + delegate() + "}";
    }
    
    @Override
    protected final GetPutProperty delegate() {
        return props;
    }
    @Override
    protected final boolean isStaticallySpecifiedDelegate() {
        return true;
    }
}
