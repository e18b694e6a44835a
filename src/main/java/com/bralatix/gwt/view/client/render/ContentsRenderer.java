/*
 * Side-box renderer for a table of contents. The constructor gives SideBoxWidgetRenderer the
 * localized title and the sect-contents class, createControl makes a fresh Contents widget, and
 * renderControl hands the whole view to that widget to fill.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.Contents;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class ContentsRenderer extends SideBoxWidgetRenderer<Contents> {

  public ContentsRenderer() {
    super(i18n.core.wiki_toc_title(), "sect-contents");
  }


  public Contents createControl(ViewRequest request,
                                ViewData view,
                                Panel container)
  {
    return new Contents();
  }

  /**
   * Returning null means no extra content class name is supplied for this box.
   */
  public String getContentClassName() {
    return null;
  }

  public void renderControl(SideBoxWidget<Contents> box,
                            Contents widget,
                            ViewRequest request,
                            ViewData view,
                            Panel container)
  {
    widget.render(view);
  }
}
