/*
 * Renders a live blog result as a view only when the scope holds a LiveBlogResult, preview mode is
 * off and the result's status is added or modified. createViewData copies the result into the new
 * view data through saveInstance, and evalChildren decides whether the tag's children produce any
 * output.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.liveblog.LiveBlogResult;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class GwtRpcLiveBlogResult extends GwtRpcView {

    @Override
    public final void evalChildren(Scope scope, PrintWriter out)
            throws IOException {

        LiveBlogResult entryData = scope.getCurrent(LiveBlogResult.class);
        if (entryData == null) {
            logMissingObjectWarning(scope, LiveBlogResult.class);
            return;
        }

        if (scope.getBooleanProperty("liveblog.results.preview", false)) {
            // nothing is rendered in preview mode
            return;
        }

        // Any other status type matches no case, so no children are evaluated and the view gets no
        // output.
        switch (entryData.getStatusType()) {
        case ADDED:
        case MODIFIED:
            super.evalChildren(scope, out);
            break;
        }
    }

    public GwtRpcLiveBlogResult( Configuration config ) {
        super( config );
    }

    @Override
    public final String getName( Scope scope ) {
        return "LiveBlogResult";
    }

    @Override
    protected final ViewData createViewData( Scope parentScope, Scope scope ) {

        LiveBlogResult result = scope.getCurrent( LiveBlogResult.class );
        // Returning null makes GwtRpcView.eval skip this tag entirely, so no view is attached to
        // the parent.
        if (result == null) {
            logMissingObjectWarning(scope, LiveBlogResult.class);
            return null;
        }

        ViewData data = super.createViewData( parentScope, scope );

        result.saveInstance( data );

        return data;
    }
}
