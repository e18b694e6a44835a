package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * A renderer which synchronizes with an existing page element.
 */
public final class DivRenderer extends ContainerRenderer<Panel> {

  /**
   * Holds the id of the page element this renderer attaches to.
   */
  private String id;

  public DivRenderer(String id) {
    this.id = id;
  }

  public Panel create(ViewRequest request,
                      ViewData view,
                      Panel container)
  {
    // We need to find the panel by ID first.

    Panel panel = RootPanel.get(id);
    // An existing element found by RootPanel is reused rather than created.
    if(panel != null)
      return panel;

    // Couldn't find panel object, emit a warning.

    ViewEngine.displayWarning(
      "Could not find a page element with the id= attribute",
      container
    );

    // Returns null after the warning; render then skips children for this view.
    return null;
  }

  public void render(Panel panel,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    if(panel != null)
      renderChildren(request, view, panel);
  }

}
