/*
 * Opens one shared UserDialog for user regions. The constructor subscribes to UserRegion click
 * events on Global.events and registers renderer under "UserDialog". Both clicks and rendered view
 * data then go to the same dialog, which is created on first use.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.regions.client.UserRegion;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.view.client.ViewRegistry;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class UserHoverManager implements ClickRegionHandler<UserRegion> {

    public final Renderer renderer = new Renderer();

    private UserDialog dialog = null; // lazy construct

    public UserHoverManager(ViewRegistry views) {
        Global.events.addHandler(UserRegion.events.CLICK, this);
        views.register("UserDialog", renderer);
    }

    /**
     * The event is marked handled after the dialog is shown.
     */
    @Override public void onClick(ClickRegionEvent<UserRegion> event)
    {
        show(event.getRegion());
        event.markHandled();
    }

    private UserDialog getDialog() {
        if (dialog == null) {
            dialog = new UserDialog();
        }
        return dialog;
    }

    /** View Region Renderer. */
    public final class Renderer extends ViewRenderer<UserDialog> {

        /**
         * Hands the view data to the shared dialog instead of building a widget in container, and
         * returns null.
         */
        @Override
        public UserDialog render(ViewRequest request, ViewData view, Panel container) {
            getDialog().render(request, view);
            return null;
        }
    }

    public void show(UserRegion region) {
        getDialog().show(region);
    }

}
