/*
 * Renders a side column whose only content is the view's child views. createChildren output goes
 * into the column's views panel rather than the container passed to render, and a new SideColumn
 * is created for each box. header() reaches the page header by casting ViewEngine.components to
 * DefaultViewComponents.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.DefaultViewComponents;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.SideColumn;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renderer for the side column; renders the child views into the column.
 */
public final class SideColumnRenderer extends ContainerRenderer<SideColumn> {

  private final boolean simpleMode;
  
  /**
   * Access helper.
   */
  public static final Header header() {
    // Throws ClassCastException if ViewEngine.components is not a DefaultViewComponents.
    return ((DefaultViewComponents) ViewEngine.components).header;
  }
  
  /**
   * Construct renderer instance with the desired mode.
   */
  public SideColumnRenderer(boolean simpleMode) {
    this.simpleMode = simpleMode;
  }
  
  @Override
  public final SideColumn create(ViewRequest request, ViewData view, Panel container) {
    return new SideColumn();
  }

  @Override
  public final void render(SideColumn col, ViewRequest request, ViewData view, Panel container) {
    // Child views are added to col.views, not to the container argument.
    renderChildren(request, view, col.views);
  }
}
