package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

/*******************************************************************************
 * @summary Represents the outcome of a CreateNewProjectPermission check.
 *
 * To create a new project you need to have serveradmin permission, and the server-data setting
 * for project creation must be enabled.
 *
 ******************************************************************************/
public enum CreateNewProjectPermissionStatus {

  /**
   * Order of checks in CreateNewProjectPermission gives NO_SERVER_SETUP_PERMISSION precedence over
   * PROJECT_CREATION_DISABLED.
   */
  ALLOWED,
  NO_SERVER_SETUP_PERMISSION,
  PROJECT_CREATION_DISABLED;

  public final boolean isAllowed() {
    return this == ALLOWED ? true : false; }

  public final void throwException(User user) throws AuthenticationException, MessageException {
    switch (this) {
      case ALLOWED:
        return;
      case NO_SERVER_SETUP_PERMISSION:
        throw SecurityExceptionUtil.accessDeniedException(user);
      case PROJECT_CREATION_DISABLED:
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
            "Space creation is disabled."); }}
}
