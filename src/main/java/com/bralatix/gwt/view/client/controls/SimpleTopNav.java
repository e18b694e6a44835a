/*
 * Builds the top navigation as a FlowPanel in which each link sits in its own div carrying the
 * item's style name.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Simple #top-nav (NAVigation) widget using {@link AbstractTopNav}.
 */
public final class SimpleTopNav extends AbstractTopNav<FlowPanel> {

    public SimpleTopNav() {
        super(new FlowPanel());
    }

    /**
     * Each call appends one wrapper, so links appear in the order they are added.
     */
    @Override protected final void addLinkItem(String styleName, InlineHyperlink link) {
        ElementPanel li = new ElementPanel("div");
        li.addStyleName(styleName);
        li.add(link);
        container.add(li);
    }
}
