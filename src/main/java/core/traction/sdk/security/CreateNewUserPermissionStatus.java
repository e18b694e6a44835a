/*
 * Lists the outcomes of a CreateNewUserPermission check, with ALLOWED as the only passing state.
 * Each denial is mapped to a specific exception: permission failures name the user, while disabled
 * settings raise a friendly invalid-condition message.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

/*******************************************************************************
 * @summary Represents the outcome of a CreateNewUserPermission check.
 *
 ******************************************************************************/
public enum CreateNewUserPermissionStatus {

  ALLOWED,
  NO_SERVER_SETUP_PERMISSION,
  NO_INVITE_PERMISSION,
  USER_CREATION_DISABLED,
  USER_DIRECTORY_ORDINARY_USER_CREATION_DISABLED,
  SELF_REGISTRATION_DISABLED,
  REQUIRED_OUTGOING_EMAIL_DISABLED;

  public final boolean isAllowed() {
    // Comparing by identity is enough because each enum constant is a single instance.
    return this == ALLOWED ? true : false; }

  public final void throwException(User user, boolean serverAdmin)
      throws AuthenticationException, MessageException {
    switch (this) {
      case ALLOWED:
        // ALLOWED returns without throwing; every other constant has a case that throws.
        return;
      case NO_SERVER_SETUP_PERMISSION:
        throw SecurityExceptionUtil.operationNotPermittedException(user);
      case NO_INVITE_PERMISSION:
        throw SecurityExceptionUtil.invitationNotPermitted(user);
      case USER_CREATION_DISABLED:
        // The settings-based denials look up their message text in core i18n by key, while the
        // outgoing-email case uses a fixed English message.
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
            i18n.core("error_message_user_creation_disabled"));
      case USER_DIRECTORY_ORDINARY_USER_CREATION_DISABLED:
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
            i18n.core("TSM_user_directory_new_account_creation_disabled"));
      case SELF_REGISTRATION_DISABLED:
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
            i18n.core("error_message_self_registration_disabled"));
      case REQUIRED_OUTGOING_EMAIL_DISABLED:
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
            "Outgoing email is disabled."); }}

}
