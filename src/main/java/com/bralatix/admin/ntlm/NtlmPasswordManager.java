/*
 * Supplies the default change-password message, read from the core i18n bundle, to the external
 * directory password manager.
 */
package com.bralatix.admin.ntlm;

import com.bralatix.sdk.admin.ExternalDirectoryPasswordManager;
import com.bralatix.sdk.i18n;

public class NtlmPasswordManager extends ExternalDirectoryPasswordManager {

	@Override
	protected String getDefaultChangePasswordMessage() {
		return i18n.core("setting_userdirectory_ad_change_password_msg_default");
	}

}
