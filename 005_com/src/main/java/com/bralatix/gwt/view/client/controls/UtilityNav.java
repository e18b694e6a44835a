/*
 * Puts two sibling panels inside a wrapper. The first is the main container, where the add methods
 * append the top nav, search box and user nav in the order they are called. The second starts
 * hidden and holds extra HTML. The public fields stay null until their add method runs.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.view.client.rs.SearchBox;

/**
 * Utility navigation header holding the top nav, search box and user nav.
 *
 */
public class UtilityNav extends Composite {

    public TopNav topnav;
    public SearchBox search;
    private FlowPanel extra;
    public UserNav usernav;
    private FlowPanel container;
    public UtilityNav() {
        FlowPanel wrapper = new FlowPanel();
        wrapper.getElement().setId("newheader-wrapper");
        container = new FlowPanel();
        container.getElement().setId("newheader");
        wrapper.add(container);
        extra = new FlowPanel();
        extra.setVisible(false);
        extra.getElement().setId("newheader-extra");
        wrapper.add(extra);
        initWidget(wrapper);
    }
    public TopNav addTopNav() {
        topnav = new TopNav();
        container.add(topnav);
        return topnav;
    }
    public void addSearchBox() {
        search = new SearchBox();
        search.getElement().setId("search");
        container.add(search);
    }
    public UserNav addUserNav() {
        usernav = new UserNav();
        container.add(usernav);
        return usernav;
    }
    
    /**
     * Does nothing when no top nav has been added.
     */
    public void setHomeStyleCurrent(boolean isCurrent) {
        if (topnav != null) {
            topnav.setHomeStyleCurrent(isCurrent);
        }
    }
    
    /**
     * A non-null value replaces the extra panel's HTML and shows it. Null hides the panel and
     * keeps the earlier HTML.
     */
    public void setExtraHtml(String html) {
        if (html != null) {
            extra.getElement().setInnerHTML(html);
        }
        extra.setVisible(html != null);
    }

}
