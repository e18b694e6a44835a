/*
 * Builds the sidebar: an outer panel with id sidebar holding the views panel, id local-nav, which
 * is public so that widgets can be added to it.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class SideColumn extends Composite
{

    public FlowPanel views;

    public SideColumn()
    {
        FlowPanel container = new FlowPanel();

        views = new FlowPanel();
        views.getElement().setId("local-nav");
        container.add(views);

        // getElement on a Composite only works after initWidget, so the id and class are set
        // afterwards.
        initWidget(container);
        getElement().setId("sidebar");
        addStyleName("yui-b");
    }
}
