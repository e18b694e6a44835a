/*
 * Updates a persistent edit-menu widget's link from the view. The widget is created as a new
 * EditMenu, and render changes the link's inner HTML or href only when hasNewProperty reports that
 * property.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.EditMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class EditMenuRenderer extends PersistentRenderer<EditMenu> {

  public EditMenuRenderer() {
  }

  public EditMenu create(ViewRequest request,
                         ViewData view,
                         Panel container)
  {
    return new EditMenu();
  }

  public void render(EditMenu menu,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    // Rename and link.

    if(hasNewProperty(view, "html"))
      menu.link.getElement().setInnerHTML(view.getProperty("html", ""));
    // The href is tested separately from html, so each one is applied on its own.
    if(hasNewProperty(view, "href"))
      menu.link.setHref(view.getProperty("href", null));
  }

}
