/*
 * A password contract for user directory components: change a user's password, test whether a
 * candidate is legal, report whether a change is required, and supply the change message, which
 * varies with onLogin.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;

public interface PasswordManager extends UserDirectoryComponent {
	public abstract void changePassword(User user, String password) throws ChangePasswordException;

	public abstract boolean isNewPasswordLegal(User user, String newPassword);

	public abstract boolean getRequirePasswordChange(User user);

	public abstract String getChangePasswordMessage(User user, boolean onLogin);
}
