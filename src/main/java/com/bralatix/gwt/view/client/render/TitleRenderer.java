/*
 * Sets the browser window title from the view's title property and produces no widget of its own.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Set the window title...
 * 
 */
public final class TitleRenderer extends ViewRenderer {

    @Override
    public Widget render(ViewRequest request, ViewData view, Panel container) {

        String title = view.getProperty("title", null);

        // A missing title leaves the current window title unchanged.
        if (title != null) {
            Window.setTitle(title);
        }

        // Only the change to the window title matters here, so no widget is returned.
        return null;
    }

}
