/*
 * Builds a new FormMenu on every render and adds the optional class property as an extra style
 * name. It then lets the menu render itself from the request, view and container, and returns it.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FormMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class FormMenuRenderer extends ViewRenderer<FormMenu> {

  public FormMenuRenderer() {
  }

  public FormMenu render(ViewRequest request,
                                 ViewData view,
                                 Panel container)
  {
    FormMenu menu = new FormMenu();

    String className =
      view.getProperty("class", null);

    if(className != null)
      menu.addStyleName(className);

    menu.render(request, view, container);

    return menu;
  }

}
