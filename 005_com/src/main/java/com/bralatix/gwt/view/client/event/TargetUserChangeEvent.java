package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.User;

/**
 * Fired when the user being acted upon changes, as distinct from the signed-in user carried by
 * UserChangeEvent.
 */
public class TargetUserChangeEvent extends GwtEvent<TargetUserChangeHandler> {
	private static Type<TargetUserChangeHandler> TYPE = new Type<TargetUserChangeHandler>();

	public static final Type<TargetUserChangeHandler> getType() {
		return TYPE;
	}

	private User targetUser;
	
	/**
	 * The user may be null; this class does not check it.
	 */
	public TargetUserChangeEvent(User targetUser) {
		this.targetUser = targetUser;
	}

	public User getTargetUser() {
		return this.targetUser;
	}
	
	@Override
	public final Type<TargetUserChangeHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(TargetUserChangeHandler handler) {
		handler.onTargetUserChange(this);
	}
	
}
