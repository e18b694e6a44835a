/*
 * Reports the same name as GwtRpcDeferredHtml but sets no -html flag itself; the scope argument is
 * ignored and all other behaviour comes from GwtRpcPlaceholder.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Placeholder tag that names itself "Deferred".
 */
public final class GwtRpcDeferred extends GwtRpcPlaceholder {

    public GwtRpcDeferred(Configuration config) {
        super(config);
    }

    @Override
    public final String getName(Scope scope) {
        return "Deferred";
    }


}
