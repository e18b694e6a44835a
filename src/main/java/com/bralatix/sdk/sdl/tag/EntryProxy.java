/*
 * Supplies ProxyTag with the proxy of the scope's current entry, so the tag acts on whichever
 * entry the enclosing scope is at.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.ProxyTag;

public final class EntryProxy extends ProxyTag {

    public EntryProxy(Configuration config) {
        super(config);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.query.tag.ProxyTag#getProxy(com.bralatix.sdk.sdl.Scope)
     */
    protected final Proxy getProxy(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // No current entry gives a null proxy.
        if (entry == null)
            return null;
        
        // The scope only picks the entry, and the entry itself supplies the proxy.
        return entry.getProxy();
    }

}
