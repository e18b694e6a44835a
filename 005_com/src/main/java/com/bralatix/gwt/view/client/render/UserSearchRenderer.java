/*
 * Puts a UserSearchBox in a side box titled with the localised user-search dialog title and named
 * "sect-search". Each renderControl call only resets the search and loads nothing from the view,
 * so the request, view and container arguments go unused there.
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
        super(i18n.core.gwtctrl_user_search_dialog_title(), "sect-search");
    }

    @Override
    public UserSearchBox createControl(ViewRequest request, ViewData view, Panel container) {
        return new UserSearchBox();
    }

    @Override
    public void renderControl(
            SideBoxWidget<UserSearchBox> box,
            UserSearchBox usersearch,
            ViewRequest request,
            ViewData view,
            Panel container) {

        // perform a reset on this search
        usersearch.reset();
    }
    
}
