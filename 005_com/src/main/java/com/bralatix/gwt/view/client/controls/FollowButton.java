/*
 * Button that follows or unfollows one user. render takes the user id and the current state from
 * view data. A click asks the SDK service to set the opposite state, then shows whatever state the
 * server returns. It also fires a FollowEvent on the global bus so that listeners can refresh.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.event.FollowEvent;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class FollowButton extends Composite {

	private Anchor anchor;
	private String userId;
	private boolean isFollowing;
	private boolean isBusy = false;
	
	public FollowButton() {
		
		FlowPanel container = new FlowPanel();
		
		anchor = new Anchor();
		anchor.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {

				anchorClick(event);
			}
		});
		anchor.addStyleName("button");
		container.add(anchor);
		
		initWidget(container);
		getElement().setId("follow-button");
	}
	
	public void render(ViewData view) {

		userId = view.getProperty("userid");
		isFollowing = view.getPropertyBoolean("following", false);
		
		showIsFollowing();
	}

	protected void anchorClick(ClickEvent event) {

		// isBusy drops clicks while a request is pending and is cleared on both success and
		// failure, so a double click sends one request.
		if (isBusy) {
			
			return;
		}
		isBusy = true;
		
		SdkServiceAsync sdk = ServiceFactory.getSdkService();
		sdk.setFollowing(userId, !isFollowing, new AsyncLoadingCallback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean updatedFollowingState) {

				isFollowing = updatedFollowingState;
				showIsFollowing();
				
				Global.events.fireEvent(new FollowEvent(true, userId));
				
				isBusy = false;
				super.onSuccess();
			}

			@Override
			public void onFailure(Throwable t) {

				isBusy = false;
				super.onFailure(t);
			}
			
		});
	}
	
	public final void showIsFollowing() {

		showIsFollowing(anchor, isFollowing);
	}
	
	/**
	 * Static so that other anchors can share the look. The following style class tracks the state,
	 * and the label offers the opposite action, showing Unfollow while following.
	 */
	public static final void showIsFollowing(Anchor anchor, boolean isFollowing) {

		ElementPanel.toggleStyleName(anchor, "following", isFollowing);
		anchor.setHTML("<span><i></i>" + (isFollowing ? i18n.core.Unfollow() : i18n.core.Follow()) + "</span>");	
	}
}
