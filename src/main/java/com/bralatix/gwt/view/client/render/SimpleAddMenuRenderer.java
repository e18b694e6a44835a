package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.SimpleAddMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * <p>Renderer that renders the "views" children of a view into a {@link SimpleAddMenu}
 * without a title. The menu and its opener are hidden when there is nothing to show.
 * </p>
 */
public final class SimpleAddMenuRenderer extends ContainerRenderer<SimpleAddMenu> {

  @Override
  public final SimpleAddMenu create(ViewRequest request, ViewData view, Panel container) {
    return new SimpleAddMenu();
  }

  @Override
  public final void render(SimpleAddMenu widget, ViewRequest request, ViewData view, Panel container) {
    // The "views" children are rendered into the menu.
    renderChildren("views", request, view, widget.menu, true);
    // Shown when the view has children or the menu is visible after rendering; the opener shares
    // the same visibility.
    boolean visible = hasChildren(view) || widget.menu.isVisible();
    widget.setVisible(visible);
    widget.opener.setVisible(visible);
  }
}
