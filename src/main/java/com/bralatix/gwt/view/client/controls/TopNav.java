/*
 * Builds the top navigation as an unordered list in which each link is wrapped in an li carrying
 * the item's style name.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.InlineHyperlink;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

/**
 * Simple #top-nav (NAVigation) widget using {@link AbstractTopNav}.
 */
public final class TopNav extends AbstractTopNav<UnorderedList> {

    public TopNav() {
        super(new UnorderedList());
    }

    /**
     * Each call appends one list item, so links keep the order in which they are added.
     */
    @Override protected final void addLinkItem(String styleName, InlineHyperlink link) {
        ElementPanel li = new ElementPanel("li");
        li.addStyleName(styleName);
        li.add(link);
        container.add(li);
    }
}
