/*
 * Renders a follow/unfollow toggle for the user named in a view, and on click sends the opposite
 * of the current state to the SDK service. render must run first, since it supplies the user id
 * and the initial state. A click while a request is outstanding is ignored through isBusy. The
 * completion path updates the label and fires a FollowEvent only when the server returns a new
 * state.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.event.FollowEvent;
import com.bralatix.gwt.view.client.rpc.AsyncLoadingCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;

public final class FollowButton extends Composite {

	/**
	 * Usable for any anchor that shows follow state: it toggles the "following" class and switches
	 * the label between the Unfollow and Follow texts.
	 */
	public static final void showIsFollowing(final Anchor anchor, final boolean isFollowing) {
		ElementPanel.toggleStyleName(anchor, "following", isFollowing);
		anchor.setHTML("<span><i></i>" + (isFollowing ? i18n.core.Unfollow() : i18n.core.Follow()) + "</span>");
	}

	@SuppressWarnings("serial")
	private final class SetFollowingCallback extends AsyncLoadingCallback<Boolean> {

		@Override
		protected final void onSuccessImpl(final Boolean updatedFollowingState) {
			onSetFollowComplete(updatedFollowingState);
		}

		@Override
		protected final void onFailureImpl(final Throwable t) {
			// Null marks failure, so the state and label stay as they were while isBusy is still
			// released.
			onSetFollowComplete(null);
			super.onFailureImpl(t);
		}
		
	}

	private final Anchor anchor;
	private String userId;
	private boolean isFollowing;

	public FollowButton() {
		super();

		final FlowPanel container = new FlowPanel();
		
		anchor = new Anchor();
		anchor.addClickHandler(new ClickHandler() {
			public void onClick(final ClickEvent event) {
				anchorClick(event);
			}
		});
		anchor.addStyleName("button");
		
		container.add(anchor);
		initWidget(container);
		
		getElement().setId("follow-button");
	}
	
	private boolean isBusy = false;

	public void render(final ViewData view) {
		this.userId = view.getProperty("userid");
		this.isFollowing = view.getPropertyBoolean("following", false);
		
		showIsFollowing();
	}

	private final void anchorClick(final ClickEvent event) {
		if (!isBusy)
		{
			isBusy = true;
			ServiceFactory.getSdkService().setFollowing(this.userId, !this.isFollowing, new SetFollowingCallback());
		}
	}

	public final void showIsFollowing() {
		showIsFollowing(anchor, isFollowing);
	}

	private void onSetFollowComplete(final Boolean updatedFollowingState) {
		if (updatedFollowingState != null) {
			isFollowing = updatedFollowingState;
			showIsFollowing();
	
			Global.events.fireEvent(new FollowEvent(true, this.userId));
		}

		// Cleared on both outcomes so the button accepts the next click.
		isBusy = false;
	}

}
