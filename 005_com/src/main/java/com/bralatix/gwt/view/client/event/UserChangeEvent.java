package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.User;

/**
 * Carries the new user to every handler registered under getType().
 */
public class UserChangeEvent extends GwtEvent<UserChangeHandler> {

	private static Type<UserChangeHandler> TYPE = new Type<UserChangeHandler>();

	public static final Type<UserChangeHandler> getType() {
		return TYPE;
	}

	/**
	 * Stored as given, with no null check.
	 */
	private User user;

	public UserChangeEvent(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	@Override
	public final Type<UserChangeHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(UserChangeHandler handler) {
		handler.onUserChange(this);
	}

}
