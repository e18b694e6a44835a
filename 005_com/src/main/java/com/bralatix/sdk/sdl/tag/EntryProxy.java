package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;

public final class EntryProxy extends ProxyTag {

    public EntryProxy() {
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.ProxyTag#getProxy(com.bralatix.sdk.sdl.Scope)
     */
    protected final Proxy getProxy(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // No current entry gives a null proxy.
        if (entry == null)
            return null;
        
        return entry.getProxy();
    }

}
