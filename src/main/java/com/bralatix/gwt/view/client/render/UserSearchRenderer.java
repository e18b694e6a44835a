/*
 * Renders the user search box inside a side box layout, creating a fresh box and clearing it on
 * each refresh.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.controls.UserSearchBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class UserSearchRenderer extends SideBoxWidgetRenderer<UserSearchBox> {

   public UserSearchRenderer() {
      // Passes the localized dialog title and a fixed section name to the side box base renderer.
      super(i18n.core.gwtctrl_user_search_dialog_title(), "sect-search-person");
   }

   @Override
   public UserSearchBox createControl(ViewRequest request, ViewData view, Panel containingPanel) {
      return new UserSearchBox();
   }

   /** called when the box needs to be refreshed with the current view data */
   @Override
   public void renderControl(SideBoxWidget<UserSearchBox> layout, UserSearchBox usersearch, ViewRequest request, ViewData view, Panel containingPanel) {

      // A refresh ignores the view data and only resets the search box.
      usersearch.reset();

   }

}
