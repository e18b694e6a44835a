/*
 * Placeholder tag that keeps the name supplied by GwtRpcPlaceholder and overrides the view-data
 * hook with a no-op. Embedded views therefore receive nothing beyond what the base class writes.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public final class GwtRpcEmbed extends GwtRpcPlaceholder {

    public GwtRpcEmbed(Configuration config) {
        super(config);
    }


    @Override
    protected final void otherModifyViewData(Scope parentScope, ViewData parentView, PrintWriter parentOut, ViewData view, PrintWriter out) throws IOException {
        // Embedded views add nothing to the view data.
    }

}
