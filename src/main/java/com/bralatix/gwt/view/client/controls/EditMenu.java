/*
 * Builds the edit-menu button: an anchor styled "button" inside a wrapper with id "edit-menu",
 * nested in an outer FlowPanel that becomes the widget root.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

public class EditMenu extends Composite
{
    /**
     * The button link of the edit menu.
     */
    public Anchor link;
    
    public EditMenu()
    {        
        FlowPanel container = new FlowPanel();       
        
        FlowPanel wrapper = new FlowPanel();
        wrapper.getElement().setId("edit-menu");
        
        // The true flag makes the text be set as HTML, and the href "#" keeps the click in the
        // page; callers use the public link to attach behavior.
        link = new Anchor(""+i18n.core.gwtctrl_editmenu_link_text(), true, "#");
        link.addStyleName("button");
        wrapper.add(link);
        
        container.add(wrapper);
        initWidget(container);
    }
}
