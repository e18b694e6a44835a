/*
 * Builds a two-cell grid for reordering items: a nine-row multi-select list on the left, and up
 * and down image links on the right. The links only forward clicks to upClick and downClick, so
 * moving the selected items is left to subclasses.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.ListBox;

public abstract class AbstractOrderedSelect extends Composite
{
    public FlowPanel container = new FlowPanel();
    public ListBox select;
    public Anchor up, down;

    public AbstractOrderedSelect()
    {
        Grid grid = new Grid (1,2);

        select = new ListBox (true);
        // Nine rows show at once; longer lists scroll.
        select.setVisibleItemCount (9);
        grid.setWidget (0, 0, select);
        FlowPanel updownPanel = new FlowPanel();
        // asHTML is true so the image tag renders; the images load from absolute site paths.
        up = new Anchor ("<img src=\"/images/modern/form_up.gif\" border=\"0\">", true);
        up.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { upClick (event); }});
        updownPanel.add (up);
        // Two line breaks put vertical space between the up and down arrows.
        InlineHTML spacer = new InlineHTML ("<br><br>");
        updownPanel.add (spacer);
        down = new Anchor ("<img src=\"/images/modern/form_dn.gif\" border=\"0\">", true);
        down.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { downClick (event); }});
        updownPanel.add (down);
        grid.setWidget (0, 1, updownPanel);
        grid.getCellFormatter().addStyleName (0, 1, "updown");
        container.add (grid);

        initWidget (container);
    }

    protected abstract void upClick (ClickEvent event);
    protected abstract void downClick (ClickEvent event);
}
