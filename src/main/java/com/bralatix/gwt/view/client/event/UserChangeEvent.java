package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.view.client.rpc.RootData;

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

	private Permissions<UserPermission> permissions;
	private Permissions<Permission> serverPermissions;

	public UserChangeEvent(User user, Permissions<UserPermission> permissions, Permissions<Permission> serverPermissions) {
		this.user = user;
		this.permissions = permissions;
		this.serverPermissions = serverPermissions;
	}

	/** The requesting user of the new root data, with the permissions on themselves and on the server. */
	public static final UserChangeEvent createInstance(RootData rootData) {
		final RootData.RequestingUser requestingUser = rootData.requestingUser;
		return new UserChangeEvent(requestingUser.getUser(), requestingUser.getSelfPermissions(), requestingUser.getServerPermissions());
	}

	/** The user's permissions on themselves; null if not known. */
	public Permissions<UserPermission> getPermissions() {
		return this.permissions;
	}

	/** The user's permissions on the server; null if not known. */
	public Permissions<Permission> getServerPermissions() {
		return this.serverPermissions;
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
