/*
 * Carries a target user, and optionally the requester's permissions on that user, to
 * TargetUserChangeHandler listeners. Instances come from either constructor or from RootData
 * through createInstance; the static TYPE links firing to registration, and dispatch calls each
 * handler's onTargetUserChange.
 */
package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.view.client.rpc.RootData;

public class TargetUserChangeEvent extends GwtEvent<TargetUserChangeHandler> {
	/**
	 * Returned by both getType and getAssociatedType, so handlers added under it receive these
	 * events.
	 */
	private static Type<TargetUserChangeHandler> TYPE = new Type<TargetUserChangeHandler>();

	public static final Type<TargetUserChangeHandler> getType() {
		return TYPE;
	}

	private User targetUser;
	
	/**
	 * Leaves permissions null, so getPermissions reports them as not known.
	 */
	public TargetUserChangeEvent(User targetUser) {
		this.targetUser = targetUser;
	}

	public User getTargetUser() {
		return this.targetUser;
	}

	private Permissions<UserPermission> permissions;

	public TargetUserChangeEvent(User targetUser, Permissions<UserPermission> permissions) {
		this.targetUser = targetUser;
		this.permissions = permissions;
	}

	/** The target user of the new root data, or an event without a user if there is none. */
	public static final TargetUserChangeEvent createInstance(RootData rootData) {
		final RootData.TargetUser target = rootData.targetUser;
		// A missing targetUser section gives an event whose user and permissions are both null.
		return (target != null) ? new TargetUserChangeEvent(target.getUser(), target.getPermissions())
				: new TargetUserChangeEvent(null, null);
	}

	/** The requesting user's permissions on the target user; null if not known. */
	public Permissions<UserPermission> getPermissions() {
		return this.permissions;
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
