package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;

public interface AccountManager extends UserDirectoryComponent {

	/**
	 * Bit flags that are combined in getSupportedOperationMask, e.g. login plus create user gives
	 * 5.
	 */
	int OP_LOGIN          = 1;
	int OP_CHANGE_PASSWORD = 2;
	int OP_CREATE_USER    = 4;
	int OP_MODIFY_PERMISSIONS = 8;

	int getSupportedOperationMask();

	// admin
	void createUser(String userName, String password);
	public String getCreateUserMessage();
	public String getUserListMessage();

	/**
	* Write pending changes to the backing store.
	*/
	void commitChanges();

	/**
	* Get the preferences for this user.
	*/
	UserPreferences getPreferences(User user);

	/**
	* Set the preferences for this user.
	*/
	public void setPreferences (User user, UserPreferences newProps, AdminRecord adminR);
}
