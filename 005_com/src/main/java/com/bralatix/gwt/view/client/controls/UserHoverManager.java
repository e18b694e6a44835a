/*
 * Links clicks on user regions to one shared UserDialog. The constructor subscribes to UserRegion
 * click events on the global event bus. It also registers the nested Renderer under "UserDialog",
 * so view data for that name goes to the same dialog's render. A click opens the dialog for the
 * region and stops both the browser's default action and further event propagation.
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
    private UserDialog dialog = null;
    
    public UserHoverManager(ViewRegistry views) {
        Global.events.addHandler(UserRegion.events.CLICK, this);
        views.register("UserDialog", renderer);
    }

    @Override
    public void onClick(ClickRegionEvent<UserRegion> event) {
        show(event.getRegion());
        event.getEvent().preventDefault();
        event.stopPropagation();
    }

    /**
     * The dialog is created on first use, by a click or a render, and reused after that.
     */
    private UserDialog getDialog() {
        if (dialog == null) {
            dialog = new UserDialog();
        }
        return dialog;
    }

    public void show(UserRegion region) {
        getDialog().show(region);
    }

    public final class Renderer extends ViewRenderer<UserDialog> {
        @Override
        public UserDialog render(ViewRequest request, ViewData view, Panel container) {
            getDialog().render(request, view);
            // Returns null because the dialog shows itself in its own popup and is never added to
            // the container.
            return null;
        }                
    }
    

}
