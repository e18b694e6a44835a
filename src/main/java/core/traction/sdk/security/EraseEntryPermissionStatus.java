package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginExceptionUtil;

/**
 * Status types for callers of {@link EraseEntryPermission}.
 */
public enum EraseEntryPermissionStatus
{
  ALLOWED,

  /** No entry was given. */
  NO_TARGET_ENTRY,

  /** The entry (or its project) does not exist. */
  NO_SUCH_TARGET_ENTRY,

  INVALID_OR_INVISIBLE_TARGET_PROJECT,

  INVALID_OR_INVISIBLE_TARGET_ENTRY,

  /** The user may not erase entries in the project. */
  NO_ERASE_ENTRY_PERMISSION,

  /** The user may erase only own entries and is not the author. */
  NO_ERASE_OTHER_AUTHOR_ENTRY_PERMISSION,

  /** The entry type needs a project administrator to be erased. */
  NO_ERASE_SYSTEM_ENTRY_PERMISSION,

  /** Every version is already erased. */
  TARGET_ALREADY_ERASED,

  READ_ONLY_PROJECT,

  INACTIVE_PROJECT;

  /**
   * True only for ALLOWED.
   */
  public final boolean isAllowed()
  {
    return this == ALLOWED;
  }

  /**
   * Throws the exception matching a refusal; ALLOWED returns without throwing.
   */
  public final void throwException(User user, TractionId id)
      throws AuthenticationException, MessageException
  {
    switch (this)
    {
      case NO_TARGET_ENTRY:
        throw SecurityExceptionUtil.genericNoTargetException();
      case NO_SUCH_TARGET_ENTRY:
        throw SecurityExceptionUtil.noSuchEntryException(id);
      case INVALID_OR_INVISIBLE_TARGET_PROJECT:
        throw SecurityExceptionUtil.projectAccessDeniedException(user);
      case INVALID_OR_INVISIBLE_TARGET_ENTRY:
        throw SecurityExceptionUtil.entryAccessDeniedException(user, id);
      case NO_ERASE_ENTRY_PERMISSION:
        throw SecurityExceptionUtil.authenticationException(
            LoginExceptionUtil.eraseEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user), id));
      case NO_ERASE_OTHER_AUTHOR_ENTRY_PERMISSION:
        throw SecurityExceptionUtil.authenticationException(
            LoginExceptionUtil.eraseOtherAuthorEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user), id));
      case NO_ERASE_SYSTEM_ENTRY_PERMISSION:
        throw SecurityExceptionUtil.authenticationException(
            LoginExceptionUtil.eraseSystemEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user), id));
      case TARGET_ALREADY_ERASED:
        throw SecurityExceptionUtil.noSuchEntryException(id);
      case READ_ONLY_PROJECT:
        throw SecurityExceptionUtil.genericTargetReadOnlyException(id.getProject());
      case INACTIVE_PROJECT:
        throw SecurityExceptionUtil.genericTargetInactiveException(id.getProject());
      case ALLOWED: // fall through
      default:
        return;
    }
  }
}
