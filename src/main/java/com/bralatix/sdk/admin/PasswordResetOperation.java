/*
 * An admin operation with a Boolean result; setPassword takes the new password and a LoginType,
 * and may reject the password with IllegalPasswordException.
 */
package com.bralatix.sdk.admin;

public interface PasswordResetOperation extends AdminOperation<Boolean, SettingsChangeException> {
	void setPassword(String password, LoginType loginType) throws IllegalPasswordException;

	public enum LoginType { None, Session, RememberMe }
}
