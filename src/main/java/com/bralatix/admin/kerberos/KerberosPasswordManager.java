/*
 * Password manager for directory accounts whose default change-password message is read from a
 * core i18n key.
 */
package com.bralatix.admin.kerberos;

import com.bralatix.sdk.admin.ExternalDirectoryPasswordManager;
import com.bralatix.sdk.i18n;

public class KerberosPasswordManager extends ExternalDirectoryPasswordManager
{
  @Override
  protected String getDefaultChangePasswordMessage()
  {
    return i18n.core("setting_userdirectory_ad_change_password_msg_default");
  }
}
