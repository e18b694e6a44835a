/*
 * Creates the client proxies for the view and edit services on first request and caches them in
 * static fields. Each proxy is bound to its fixed servlet path once, and later calls return the
 * same cached instance.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public final class ViewServiceFactory {

    private static ViewServiceAsync view = null;

    private static EditServiceAsync edit = null;

    public static final ViewServiceAsync getViewService() {
        if (view == null) {
            // GWT.create yields the generated RPC proxy, which also implements ServiceDefTarget,
            // so the cast below lets the entry point be set.
            view = (ViewServiceAsync) GWT.create(ViewService.class);
            ServiceDefTarget target = (ServiceDefTarget) view;
            target.setServiceEntryPoint("/traction/gwt/view");
        }

        return view;
    }

    public static final EditServiceAsync getEditService() {
        if (edit == null) {
            edit = (EditServiceAsync) GWT.create(EditService.class);
            ServiceDefTarget target = (ServiceDefTarget) edit;
            target.setServiceEntryPoint("/traction/gwt/edit");
        }

        return edit;
    }

}
