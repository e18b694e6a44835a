/*
 * Settings-change failure whose only constructor hands its detail message to the parent.
 */
package com.bralatix.sdk.admin;

public final class IllegalPrincipalUserMappingException extends SettingsChangeException {
	private static final long serialVersionUID = 67092193717841206L;

	public IllegalPrincipalUserMappingException(final String msg) {
		super(msg);
	}
}
