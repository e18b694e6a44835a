package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the page learns that single sign-on has been switched on or off for the user.
 */
public class SingleSignOnStatusChangeEvent extends GwtEvent<SingleSignOnStatusChangeHandler> {

	private static Type<SingleSignOnStatusChangeHandler> TYPE = new Type<SingleSignOnStatusChangeHandler>();

	public static final Type<SingleSignOnStatusChangeHandler> getType() {
		return TYPE;
	}

	private boolean status;

	public SingleSignOnStatusChangeEvent(boolean status) {
		this.status = status;
	}

	/** True when single sign-on is now in use. */
	public boolean getStatus() {
		return status;
	}

	@Override
	public final Type<SingleSignOnStatusChangeHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(SingleSignOnStatusChangeHandler handler) {
		handler.onSingleSignOnStatusChange(this);
	}
}
