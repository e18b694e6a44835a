/*
 * Plugs WatchBox into the side-box renderer framework under a localized title and the
 * "sect-watchbox" section name, forwarding the create, render and destroy steps to it.
 */
package com.bralatix.gwt.view.client.watchlist;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.mexico.client.SubscriptionManager;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.render.SideBoxWidgetRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class WatchBoxRenderer extends SideBoxWidgetRenderer<WatchBox> {
    public WatchBoxRenderer() {
        super(i18n.core.sidebox_alerts_title(), "sect-watchbox");
        // Runs once for each renderer instance, before any box is created.
        SubscriptionManager.addJavascriptHooks();
    }
    @Override
    public WatchBox createControl(ViewRequest request, ViewData view, Panel container) {
        return new WatchBox();
    }
    @Override
    public void renderControl(SideBoxWidget<WatchBox> box, WatchBox watch,
                                ViewRequest request, ViewData view, Panel container) {
        // The side box is passed in so the watch box can drive its loading indicator.
        watch.render(box, view);
    }
    @Override
    public void destroyWidget(WatchBox watch) {
        // Clears the watch box's cache and detaches it from its side box.
        watch.destroy();
    }
}
