/*
 * Provides a loading indicator as a root-level panel with id gwt-status holding the localized
 * Loading text. It starts with gwt-status-off, and show and hide pass the on and off class names
 * to ElementPanel.swapStyleNames in opposite orders, leaving the visual effect to the stylesheet.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public final class CssSlowLoadingDisplay implements LoadingIndicatorManager.Display {

    private final SimplePanel panel = new SimplePanel();

    public CssSlowLoadingDisplay() {
        panel.getElement().setInnerText(i18n.core.Loading());
        panel.getElement().setId("gwt-status");
        panel.addStyleName("gwt-status-off");
        RootPanel.get().add(panel);
    }

    @Override
    public final void show() {
        ElementPanel.swapStyleNames(panel.getElement(), "gwt-status-on", "gwt-status-off");
    }

    @Override
    public final void hide() {
        ElementPanel.swapStyleNames(panel.getElement(), "gwt-status-off", "gwt-status-on");
    }
}
