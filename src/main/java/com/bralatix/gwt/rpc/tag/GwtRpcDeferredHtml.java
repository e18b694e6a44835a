/*
 * Deferred placeholder that shares the name "Deferred" with GwtRpcDeferred and differs from it
 * only by marking its view data as HTML.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class GwtRpcDeferredHtml extends GwtRpcPlaceholder {

    public GwtRpcDeferredHtml(Configuration config) {
        super(config);
    }

    @Override
    public final String getName(Scope scope) {
        return "Deferred";
    }


    /**
     * Flags the view data with the "-html" property.
     */
    @Override
    protected void otherModifyViewData(Scope parentScope, ViewData parentView, PrintWriter parentOut, ViewData view, PrintWriter out) {
        // The flag is written onto the child view rather than parentView, so only this
        // placeholder's own data carries it.
        view.putPropertyBoolean("-html", true);
    }


}
