package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the signed-in user's following of another user has been changed, so that boxes
 * listing followers or followed users can refresh.
 */
public class FollowEvent extends GwtEvent<FollowHandler> {

	private static Type<FollowHandler> TYPE = new Type<FollowHandler>();

	public static final Type<FollowHandler> getType() {
		return TYPE;
	}

	private boolean changed;
	private String userId;

	public FollowEvent(boolean changed, String userId) {
		this.changed = changed;
		this.userId = userId;
	}

	public boolean isChanged() {
		return changed;
	}

	/** The user who was followed or unfollowed. */
	public String getUserId() {
		return userId;
	}

	@Override
	public final Type<FollowHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(FollowHandler handler) {
		handler.onFollow(this);
	}
}
