package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.SideBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class SideBoxRenderer extends ContainerRenderer<SideBox> {
  protected String title;
  protected String id;

  /**
   * Construct renderer.
   * @param title default title, used when the view has no "title" property.
   *   It is set as HTML.
   * @param id the DOM id of the box
   */
  public SideBoxRenderer(String title, String id) {
    this.title = title;
    this.id = id;
  }

  @Override
  public SideBox create(ViewRequest request, ViewData view, Panel container) {
    SideBox ret = new SideBox();
    // The content style is fixed here, once per box, not per render.
    ret.content.setStyleName("content clear");
    DOM.setElementProperty(ret.getElement(), "id", id);
    // The view's "title" wins over the constructor default; both are set as HTML.
    ret.title.getElement().setInnerHTML(view.getProperty("title", title));
    return ret;
  }

  @Override
  public void render(SideBox box, ViewRequest request, ViewData view, Panel container) {
    String output = view.getOutput();
    box.content.getElement().setInnerHTML(output);
    // Title is re-set only when the view carries a new value, so a later render without one keeps
    // the current title.
    if (hasNewProperty(view, "title")) {
      box.title.getElement().setInnerHTML(view.getProperty("title", title));
    }
    applyCollapse(box, view);
    // Boxes are visible unless the view says otherwise.
    box.setVisible(view.getPropertyBoolean("visible", true));
    // Child views render into the outer container, not into the box.
    renderChildren(request, view, container);
  }
}
