/*
 * Shows a popup card for a user next to the UserRegion it was opened from. show either re-shows
 * the current content for the same region or requests a "userdialog_" view for the region's user
 * id; render then fills the body only when the data's id matches the current region, sets the
 * edit, view and follow controls, and positions the popup. Follow clicks ask the SDK service to
 * flip the follow state, fire a FollowEvent and request the view again. cur, userId and
 * isFollowing hold the state shared by these steps.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.PopupPanel;
import com.bralatix.gwt.regions.client.UserRegion;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncThrobberCallback;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.TractionPopupPanel;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.event.FollowEvent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class UserDialog extends AbstractUserDialog {
    
    /**
     * Places the popup's top-left corner at the region's position, using the popup's measured
     * size, then moves it inside the viewport so it is not cut off.
     */
    private final class PositionCallback implements PopupPanel.PositionCallback {
        private final UserRegion region;

        private PositionCallback(UserRegion region) {
            this.region = region;
        }

        @Override
        public void setPosition(int offsetWidth, int offsetHeight) {
            Rect bounds = Geometry.getBounds(region.getElement());
            Rect dialogBounds = new Rect(bounds.x, bounds.y, offsetWidth, offsetHeight);
            Rect viewportBounds = Geometry.getViewportBounds();
            dialogBounds.moveInside(viewportBounds);
            dialog.setPopupPosition(dialogBounds.x, dialogBounds.y);
        }
    }

    
    
    protected final TractionPopupPanel dialog = new TractionPopupPanel(true, false);
    
    private boolean isFollowing;
    private UserRegion cur = null;
    private String userId;
    
    public UserDialog() {
        dialog.setWidget(this);
        dialog.addStyleName("userdialog");
    }
    
    @Override
    public void closeClick(ClickEvent event) {
        dialog.hide();
    }
    
    @Override
    public void followClick(ClickEvent event) {
        // Requests the opposite of the state last rendered or returned by the service.
        ServiceFactory.getSdkService().setFollowing(userId, !isFollowing, new SetFollowingCallback());

    }

    private final class SetFollowingCallback extends AsyncThrobberCallback<Boolean> {
        private SetFollowingCallback() {
            super(throbber, true);
        }
        
        @Override
        public void onSuccess(Boolean updatedFollowingState) {
            // Uses the state the server reports, not the one requested.
            isFollowing = updatedFollowingState;
            Global.events.fireEvent(new FollowEvent(true, userId));
            // Re-requests the view for the region last passed to show.
            refresh(cur);
            onSuccess();
        }
        
        @Override
        protected void handleOtherException(Throwable t) {
            showError(t.toString());
        }
        
    }

    @Override
    public void viewClick(ClickEvent event) {
        ViewEngine.navigate(ViewEngine.state.toUser(userId));
        dialog.hide();
    }
    
    public void render(ViewRequest request, ViewData viewdata) {
        String newUserId = viewdata.getProperty("id");
        // Only render data belonging to the region currently shown
        if (cur == null || newUserId.equals(cur.getUserId())) {
            renderNewUser(newUserId, viewdata);
        }
    }

    private final void renderNewUser(String newUserId, ViewData viewData) {
        body.getElement().setInnerHTML(viewData.getOutput());

        userId = newUserId;
        
        // The "me" flag shows the edit item instead of follow; visitors never see follow.
        boolean isMe = viewData.getPropertyBoolean("me", false);
        editItem.setVisible(isMe);
        followItem.setVisible(!isMe && !ViewEngine.getUser().isVisitor());
        edit.setHref("#/userprofile/settings/profile&rec=" + newUserId);

        String linktarget = viewData.getProperty("linktarget");
        if (linktarget != null) {
            edit.setTarget(linktarget);
            view.setTarget(linktarget);
        }

        isFollowing = viewData.getPropertyBoolean("following", false);
        FollowButton.showIsFollowing(follow, isFollowing);

        showImpl(cur);
    }

    public void showError(String msg) {
        error.setHTML(msg);
        error.setVisible(true);
    }

    public void clearError() {
        error.setVisible(false);
    }

    /**
     * The same region is shown again without a new request; a different region triggers a request.
     * cur is updated afterwards, so the data for the new region is what render will accept.
     */
    public void show(UserRegion region) {
        if (cur != null && cur.equals(region)) {
            showImpl(region);
        } else {
            refresh(region);
        }

        cur = region;
    }

    public void refresh(UserRegion region) {
        // The request is built on a copy, with type "userdialog_" and the region's user id as
        // "rec".
        ViewState state = ViewEngine.state.copy();
        state.setType("userdialog_");
        state.setParameter("rec", region.getUserId());
        ViewEngine.get(state, null);
    }

    private void showImpl(UserRegion region) {
        clearError();
        
        dialog.setPopupPositionAndShow(new PositionCallback(region));
    }

}
