/*
 * A widget that wraps an unordered tab list (id "page-tabs", style "tabs") in a flow panel whose
 * element gets the id "page-tabs-container".
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

public class EntryTabs extends Composite {

    public UnorderedList tabs;
    
    public EntryTabs() {
    	FlowPanel container = new FlowPanel();
    	tabs = new UnorderedList();
        tabs.getElement().setId("page-tabs");
        tabs.addStyleName("tabs");
        container.add(tabs);
        initWidget(container);
        // This runs after initWidget because only then does getElement return the wrapping
        // container.
        getElement().setId("page-tabs-container");
    }

}
