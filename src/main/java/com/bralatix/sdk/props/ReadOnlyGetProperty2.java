package com.bralatix.sdk.props;

import java.util.Set;

/** Wrapper class that allows limiting a GetProperty2 reference to only the GetProperty2 interface.
 * IMPORTANT: returned properties are read directly off of the wrapped instance; but there may be
 * inconsistencies between the list of property names and what's actually in the wrapped instance, since that
 * gets call directly also.

 */
public class ReadOnlyGetProperty2 implements GetProperty2 {
    /**
     * Holding only a GetProperty2 means callers cannot cast back to a writable store through this
     * wrapper.
     */
    private final GetProperty    get;

    public ReadOnlyGetProperty2(GetProperty get) {
        this.get    = get;
    }

    @Override
    public String getProperty(String name) {
        return get.getProperty(name);
    }

    @Override
    public Set<String> getPropertyNames() {
        return get.getPropertyNames();
    }

}
