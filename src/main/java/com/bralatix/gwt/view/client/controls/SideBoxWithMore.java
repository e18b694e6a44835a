/*
 * Extends the side box with a More link below its content, filled from a ViewData. render sets the
 * title, the body HTML and the more target, and shows the link only when that target is non-empty.
 * Clicking the link hands the target to ViewEngine.get.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class SideBoxWithMore extends SideBox
{

    public FlowPanel morediv;
    public Anchor morelink;
    public String more;

    public SideBoxWithMore()
    {
        content.setStyleName("content clear");

        morediv = new FlowPanel();
        morediv.addStyleName("content morelinks");
        morelink = new Anchor(i18n.core.More(), true);
        morelink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event)
            {
                // more is null until render runs, so a click is ignored before then and also when
                // the target is empty.
                if (more != null && more.length() > 0) {
                    ViewEngine.get(more, null);
                }
            }
        });
        morediv.add(morelink);

        // Inserted before container's last child, at index 2 when container holds three children.
        container.insert(morediv, container.getWidgetCount() - 1);
    }

    public void render(ViewData view, String defaultTitle)
    {
        title.getElement().setInnerHTML(view.getProperty("title", defaultTitle));
        content.getElement().setInnerHTML(view.getOutput());

        this.more = view.getProperty("more", "");
        morediv.setVisible(this.more.length() > 0);
    }

}
